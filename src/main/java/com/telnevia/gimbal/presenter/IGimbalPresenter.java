package com.telnevia.gimbal.presenter;

import androidx.annotation.Nullable;

import cn.wandersnail.ble.EasyBLE;

import com.telnevia.lib.gimbal.Gimbal;
import com.telnevia.lib.gimbal.ble.BleDevice;
import com.telnevia.lib.gimbal.ble.BleManager;
import com.telnevia.lib.gimbal.entity.Cache;
import com.telnevia.lib.gimbal.request.RequesterProvider;

/**
 * Default members give presenters the latest BLE device and the objects derived from it. Each
 * value is recomputed on every access. A Java interface, so that presenters read each value both
 * as a property (device) and as a call (getDevice()).
 */
public interface IGimbalPresenter {
    /**
     * 获取GATT连接的远程设备
     *
     * @return 代表远程低功耗设备
     */
    @Nullable
    default BleDevice getDevice() {
        return BleManager.INSTANCE.getLatestDevice();
    }

    /**
     * 获取点缓存
     *
     * @return 点缓存
     */
    @Nullable
    default Cache getCache() {
        // The device is read once, so the connection check and the cache lookup use the same
        // instance. Without a connected device the result is null.
        BleDevice device = getDevice();
        return device != null && device.isConnected() ? Gimbal.Companion.getInstance().getCache(device) : null;
    }

    /**
     * 获取请求器提供者
     *
     * @return 请求器提供者
     */
    default RequesterProvider getRequesterProvider() {
        return Gimbal.Companion.getInstance().getRequesterProvider(getDevice());
    }

    /**
     * 查询蓝牙是否打开
     *
     * @return 是否打开
     */
    default boolean isBluetoothEnabled() {
        return EasyBLE.getInstance().isBluetoothOn();
    }

    /**
     * 查询设备是否连接了
     *
     * @return 是否连接了设备
     */
    default boolean isConnected() {
        BleDevice device = getDevice();
        return device != null && device.isConnected();
    }
}
