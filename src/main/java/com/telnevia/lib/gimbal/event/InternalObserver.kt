package com.telnevia.lib.gimbal.event

import cn.wandersnail.commons.observer.Observer

import com.telnevia.lib.gimbal.transport.GimbalDevice

/**
 * Every callback has an empty default body, so implementers override only what they need.
 * ObserverRegistry sends these callbacks only to observers of this type.
 */
internal interface InternalObserver: Observer, GimbalEventObserver {
    fun onConnectFailed(device: GimbalDevice) {}
    fun onConnectionStateChange(device: GimbalDevice, state: Int) {}

    /**
     * 数据写入回调
     * @param success 数据写入是否成功
     * @param tag 数据标签
     * @param device 云台设备
     * @param data 数据
     */
    fun onDataWrite(
        success: Boolean,
        tag: String,
        device: GimbalDevice,
        data: ByteArray,
    ) {
    }

    /**
     * 数据接收回调
     * @param device 云台设备
     * @param data 数据
     */
    fun onDataReceive(
        device: GimbalDevice,
        data: ByteArray
    ) {
    }

    /**
     * 数据通道打开
     * @param device 云台设备
     */
    fun onDataChannelOpen(
        device: GimbalDevice,
    ) {
    }
}
