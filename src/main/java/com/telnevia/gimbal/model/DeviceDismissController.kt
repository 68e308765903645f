/*
 * Dismisses a dialog once the given BLE device is no longer connected, by observing Gimbal events.
 * enable() starts observing and disable() stops it, and both use the same observer field.
 */
package com.telnevia.gimbal.model

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver
import com.telnevia.basic.model.AutoDismissController
import com.telnevia.basic.ui.dialog.MyBaseDialog
import com.telnevia.lib.gimbal.Gimbal

/**
 * 设备断开时，自动隐藏UI的控制器。通常用作对话框。通过观察BLE事件处理
 */
internal class DeviceDismissController(private val device: Device, private val dialog: MyBaseDialog<*>) : AutoDismissController {
    private val observer: EventObserver = object : EventObserver {
        override fun onConnectionStateChanged(device: Device) {
            // Checks the constructor's device rather than the event's device, so any connection
            // change triggers the check.
            if (!this@DeviceDismissController.device.isConnected) {
                dialog.dismiss()
            }
        }
    }

    override fun disable() {
        Gimbal.getInstance().unregisterObserver(observer)
    }

    override fun enable() {
        Gimbal.getInstance().registerObserver(observer)
    }
}
