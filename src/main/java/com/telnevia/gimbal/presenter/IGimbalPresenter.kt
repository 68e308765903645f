package com.telnevia.gimbal.presenter

import cn.wandersnail.ble.EasyBLE
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.request.RequesterProvider

/**
 * Default members give presenters the latest BLE device and the objects derived from it. Each
 * value is recomputed on every access.
 */
interface IGimbalPresenter {
    /**
     * 获取GATT连接的远程设备
     *
     * @return 代表远程低功耗设备
     */
    val device: BleDevice?
        get() = BleManager.getLatestDevice()

    /**
     * 获取点缓存
     *
     * @return 点缓存
     */
    val cache: Cache?
        get() {
            // The device is read once, so the connection check and the cache lookup use the same
            // instance. Without a connected device the result is null.
            val device = this.device
            return if (device != null && device.isConnected) {
                Gimbal.getInstance().getCache(device)
            } else null
        }

    /**
     * 获取请求器提供者
     *
     * @return 请求器提供者
     */
    val requesterProvider: RequesterProvider
        get() = Gimbal.getInstance().getRequesterProvider(device)

    /**
     * 查询蓝牙是否打开
     *
     * @return 是否打开
     */
    val isBluetoothEnabled: Boolean
        get() = EasyBLE.getInstance().isBluetoothOn

    /**
     * 查询设备是否连接了
     *
     * @return 是否连接了设备
     */
    val isConnected: Boolean
        get() {
            val device = this.device
            return device != null && device.isConnected
        }
}
