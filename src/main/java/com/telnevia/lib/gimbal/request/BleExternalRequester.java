/*
 * Adds to ExternalRequester a read of a device's firmware information characteristic; the callback
 * passed in may itself be null.
 */
package com.telnevia.lib.gimbal.request;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.callback.ByteArrayCallback;
import com.telnevia.lib.gimbal.transport.GimbalDevice;

public interface BleExternalRequester extends ExternalRequester {
    /**
     * 读取固件信息特征值，读取失败时回调null
     */
    void readFirmwareInfoCharacteristic(GimbalDevice device, @Nullable ByteArrayCallback callback);
}
