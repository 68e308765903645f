/*
 * Base for BLE firmware updaters that gives subclasses the constructor's device typed as a
 * BleDevice.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.content.Context
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.ota.BaseUpdater
import com.telnevia.lib.gimbal.transport.GimbalDevice

/**
 * 支持BLE设备的固件升级基类
 */
abstract class BleBaseUpdater(context: Context, device: GimbalDevice, firmware: Firmware) : BaseUpdater(context, device, firmware) {
    /**
     * Unchecked cast: passing a device that is not a BleDevice throws ClassCastException during
     * construction.
     */
    protected val bleDevice = device as BleDevice

    protected fun initialize(): BleDevice {
        return bleDevice
    }
}
