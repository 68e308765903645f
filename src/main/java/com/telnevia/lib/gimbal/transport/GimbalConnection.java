/*
 * A single device link: connect and disconnect report a boolean, and isDestroyed reflects destroy.
 */
package com.telnevia.lib.gimbal.transport;

/**
 * 设备连接
 */
public interface GimbalConnection {
    boolean connect();

    GimbalDevice getDevice();

    void setAutoConnectEnabled(boolean enabled);

    boolean disconnect();

    void destroy();

    boolean isDestroyed();
}
