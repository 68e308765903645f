/*
 * Picks the updater for a device's firmware using a Context; callers must handle a null result.
 */
package com.telnevia.lib.gimbal.factory;

import android.content.Context;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.entity.Firmware;
import com.telnevia.lib.gimbal.ota.Updater;
import com.telnevia.lib.gimbal.transport.GimbalDevice;

public interface UpdaterFactory {
    /**
     * @return 不支持该固件的升级方式时返回null
     */
    @Nullable
    Updater getUpdater(Context context, GimbalDevice device, Firmware firmware);
}
