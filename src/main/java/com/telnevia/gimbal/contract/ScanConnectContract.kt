/*
 * Scans for and connects to BLE gimbals. The presenter starts and stops scans, reopens Bluetooth,
 * clears connected devices, connects a chosen device and checks whether the system already holds
 * one. The view hears about location and permission problems, scanning and device-list pages,
 * discovered devices, connection progress and results, battery level and firmware checks.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IScanPresenter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.entity.Firmware

interface ScanConnectContract {

    interface View : IView {
        fun onLocationServiceClosed()

        fun onLeakLocationPermissions()

        fun onConnectSuccess()

        fun showNoDeviceFound()

        fun showScanningPage()

        fun showDeviceListPage()

        /**
         * The view receives the whole discovered list each time rather than single additions.
         */
        fun refreshDiscoveredDevicesAdapter(devices: List<BleDevice>)

        fun showDeviceConnectedBySys(device: BleDevice)

        fun showConnected(device: BleDevice)

        /**
         * This takes BleProperties, whereas showConnected and showDeviceConnectedBySys take a
         * BleDevice.
         */
        fun showConnecting(properties: BleProperties)

        fun jumpToFirmwareUpdate(device: BleDevice, type: Firmware.Type)

        fun showConnectFailed()

        fun requestEnableBluetooth()

        fun showTryReopenPhoneBluetoothPrompt()

        fun onGimbalBatLevel(level: Int)

        /** @param hasNew 是否有新的固件版本，true 表示有 */
        fun onFirmwareCheckResult(hasNew: Boolean, prompt: Boolean)
    }

    interface Presenter : IPresenter<View>, IScanPresenter {
        fun isScanning(): Boolean

        fun reopenBluetooth()

        fun startScan()

        fun stopScan()

        fun clearConnectedDevices()

        fun isConnectedBySys(device: BleDevice): Boolean

        fun connect(device: BleDevice)
    }
}
