/*
 * A callback that is told when the device must enter OTA mode.
 */
package com.telnevia.lib.gimbal.ble.ota

import com.telnevia.lib.gimbal.ota.Updater

/**
 * 设备需先进入OTA（DFU）模式时的升级回调
 */
interface OtaModeRequiredCallback : Updater.Callback {
    fun onOtaModeRequired()
}
