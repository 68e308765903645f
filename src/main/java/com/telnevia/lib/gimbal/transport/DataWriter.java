/*
 * Sends bytes to one device per call and passes the outcome to a BoolCallback, with packet size
 * and delay configurable.
 */
package com.telnevia.lib.gimbal.transport;

import com.telnevia.lib.gimbal.callback.BoolCallback;

/**
 * 向设备写数据
 */
public interface DataWriter {
    void setPackageSize(int size);

    void setPackageWriteDelayMillis(int millis);

    void write(String tag, GimbalDevice device, byte[] data, BoolCallback callback);
}
