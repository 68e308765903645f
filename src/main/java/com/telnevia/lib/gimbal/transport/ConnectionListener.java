/*
 * Receives one connection's events and is returned from Communicator.Callback.onConnectionCreated
 * for that connection.
 */
package com.telnevia.lib.gimbal.transport;

/**
 * 连接状态监听器
 */
public interface ConnectionListener {
    GimbalDevice getDevice();

    void onConnectFailed();

    /**
     * @param state 1-连接中，2-已连接，3-已断开，4-已释放
     */
    void onConnectionStateChange(int state);

    /**
     * 数据通道已打开，可以收发数据
     */
    void onDataChannelOpen();
}
