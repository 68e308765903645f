/*
 * Runs a Bluetooth LE scan-and-connect screen. It scans for devices and collects the results, then
 * either connects to the first device after sorting or shows a list for the user to pick from.
 * EasyBLE scan callbacks and Gimbal observer events share the scanning and connecting flags, and
 * each set of handlers checks the other's flag before acting. A main-looper handler runs two
 * tasks: one shows the device list about three seconds into a scan, and one polls every 100 ms and
 * auto-connects once that delay has passed. onAttach registers the listener and observer, and
 * onDetach removes them along with any pending tasks.
 */
package com.telnevia.gimbal.presenter

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.ble.callback.ScanListener
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.SystemUtils
import cn.wandersnail.commons.util.ToastUtils

import com.telnevia.basic.BaseApplication
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.ScanConnectContract
import com.telnevia.gimbal.model.FirmwareChecker
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.ota.Updater

class ScanConnectPresenter(view: ScanConnectContract.View) : BaseScanPresenter<ScanConnectContract.View, IModel>(view, null), ScanConnectContract.Presenter {
    companion object {
        /**
         * Shared delay: the list page appears, and auto-connect may start, no earlier than this
         * many milliseconds after onScanStart.
         */
        private const val SCAN_DELAY_MS = 3000L
    }

    /**
     * Devices from the current scan, cleared on each scan start. The list is sorted in place
     * before index 0 is taken, so BleDevice's ordering decides which device is auto-connected.
     */
    private val discoveredDevices = ArrayList<BleDevice>()
    /**
     * Used as a set of addresses reported as system-connected. It survives new scans and is only
     * emptied by clearConnectedDevices.
     */
    private val sysConnectedAddresses = HashMap<String, Unit>()
    private val handler = Handler(Looper.getMainLooper())
    private val autoConnectTask = AutoConnectTask()
    private val gimbalObserver = MyEventObserver()
    private var scanning = false
    /**
     * Counts connect failures and timeouts. It is reset on a successful connect or when the
     * reopen-Bluetooth prompt is shown.
     */
    private var connectRetryCount = 0
    /**
     * True from connect() until notifications are enabled, Bluetooth turns off, startScan runs, or
     * 80 ms after a failure. While it is true, onScanStart and onScanStop do nothing.
     */
    private var connecting = false
    private var scanStartTime = 0L
    /**
     * -1 means no level has been seen yet. Only a new level that is not -1 is forwarded to the
     * view.
     */
    private var batteryLevel = -1 // 记录电量更新

    private val showDeviceListTask = object : Runnable {
        override fun run() {
            getView()?.showDeviceListPage()
        }
    }

    private val scanListener: ScanListener = object : ScanListener {
        override fun onScanResult(device: Device, isSystemConnected: Boolean) {
            if (isSystemConnected) {
                sysConnectedAddresses.put(device.address, Unit)
            }
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device as BleDevice)
                // Debug builds show the list as soon as a device appears, with no delay.
                if (SystemUtils.isRunInDebug(BaseApplication.getInstance())) {
                    getView()?.showDeviceListPage()
                } else {
                    // The delay is the part of the 3000 ms not yet used up. For example, a device
                    // found 1200 ms after scan start posts the task for 1800 ms, which is 3000 ms
                    // after the start. A device found after 3000 ms gives a negative delay, so the
                    // task is due at once.
                    handler.postDelayed(showDeviceListTask, SCAN_DELAY_MS - System.currentTimeMillis() + scanStartTime)
                }
                getView()?.refreshDiscoveredDevicesAdapter(discoveredDevices)
            }
        }

        override fun onScanError(errorCode: Int, errorMsg: String) {
            when (errorCode) {
                // Only error codes 0 and 1 reach the view; other codes are ignored.
                0 -> getView()?.onLeakLocationPermissions()
                1 -> getView()?.onLocationServiceClosed()
            }
        }

        override fun onScanStart() {
            // A scan that starts while a connection is in progress does not reset the list or the
            // page.
            if (!connecting) {
                scanning = true
                getView()?.onFirmwareCheckResult(false, false)
                scanStartTime = System.currentTimeMillis()
                // Starts the auto-connect poll for this scan.
                handler.post(autoConnectTask)
                discoveredDevices.clear()
                getView()?.showScanningPage()
                getView()?.refreshDiscoveredDevicesAdapter(discoveredDevices)
            }
        }

        override fun onScanStop() {
            scanning = false
            handler.removeCallbacks(showDeviceListTask)
            handler.removeCallbacks(autoConnectTask)
            if (!connecting) {
                if (discoveredDevices.isNotEmpty()) {
                    // 排序后取第一个设备
                    discoveredDevices.sort()

                    // Makes the same choice as AutoConnectTask when a scan ends without an
                    // auto-connect.
                    if (isAutoConnect()) {
                        val device = discoveredDevices[0]
                        if (isConnectedBySys(device)) {
                            getView()?.showDeviceConnectedBySys(device)
                        } else {
                            connect(device)
                        }
                    } else {
                        getView()?.showDeviceListPage()
                    }
                } else {
                    getView()?.showNoDeviceFound()
                }
            }
        }
    }

    override fun onAttach() {
        // Each scan runs for at most 15 seconds.
        EasyBLE.getInstance().scanConfiguration.setScanPeriodMillis(15000)
        EasyBLE.getInstance().addScanListener(scanListener)
        // Stops any scan left running before choosing between showing the connection and starting
        // a new scan.
        EasyBLE.getInstance().stopScan()
        Gimbal.getInstance().registerObserver(gimbalObserver)
        if (isConnected()) {
            getView()?.showConnected(device!!)
            FirmwareChecker(device!!).checkFirmwareUpdates {
                getView()?.onFirmwareCheckResult(true, false)
            }
        } else {
            startScan()
        }
    }

    override fun onDetach() {
        handler.removeCallbacks(showDeviceListTask)
        handler.removeCallbacks(autoConnectTask)
        EasyBLE.getInstance().removeScanListener(scanListener)
        EasyBLE.getInstance().stopScan()
        Gimbal.getInstance().unregisterObserver(gimbalObserver)
    }

    override fun clearConnectedDevices() {
        sysConnectedAddresses.clear()
    }

    override fun connect(device: BleDevice) {
        // For a device in OTA mode, types are checked in a fixed order: keyboard, then remote,
        // then each cell type. Firmware update opens for the first type whose update mode is BLE
        // OTA DFU. Cell types are checked by mode only, not by isUpdateSupported.
        if (device.otaMode) {
            val property = device.properties.firmwareProperty
            var type = Firmware.Type.KEYBOARD
            if (property.isUpdateSupported(type) && property.getUpdateMode(type) == Updater.MODE_BLE_OTA_DFU) {
                getView()?.jumpToFirmwareUpdate(device, type)
                return
            }
            type = Firmware.Type.REMOTE
            if (property.isUpdateSupported(type) && property.getUpdateMode(type) == Updater.MODE_BLE_OTA_DFU) {
                getView()?.jumpToFirmwareUpdate(device, type)
                return
            }
            val cells = property.cells
            for (i in 0 until cells.size()) {
                val typeName = cells.keyAt(i)
                val cell = cells.valueAt(i)
                type = Firmware.parseType(typeName)!!
                if (property.getUpdateMode(type) == Updater.MODE_BLE_OTA_DFU) {
                    getView()?.jumpToFirmwareUpdate(device, type)
                    return
                }
            }
            // No type uses BLE OTA DFU, so the device cannot be connected here.
            ToastUtils.showShort(AppResources.GimbalResIds.connection_not_supported)
        } else {
            getView()?.showConnecting(device.properties)
            connecting = true
            // Releases every existing EasyBLE connection before connecting.
            EasyBLE.getInstance().releaseAllConnections()
            BleManager.connect(device, true)
        }
    }

    override fun isConnectedBySys(device: BleDevice): Boolean {
        return sysConnectedAddresses.containsKey(device.address)
    }

    override fun isScanning(): Boolean {
        return scanning
    }

    override fun reopenBluetooth() {
        // Returns without prompting only when disable() did not return true and Bluetooth still
        // reports on. Otherwise the user is asked to enable Bluetooth.
        if (EasyBLE.getInstance().bluetoothAdapter?.disable() != true &&
            EasyBLE.getInstance().isBluetoothOn) {
            return
        }
        getView()?.requestEnableBluetooth()
    }

    override fun startScan() {
        handler.removeCallbacks(showDeviceListTask)
        handler.removeCallbacks(autoConnectTask)
        if (!EasyBLE.getInstance().isBluetoothOn) {
            getView()?.requestEnableBluetooth()
            getView()?.showNoDeviceFound()
        } else {
            // Starting a scan abandons any connection attempt in progress.
            connecting = false
            EasyBLE.getInstance().releaseAllConnections()
            if (scanning) {
                // Stops a running scan and clears the flag so the new scan starts from a stopped
                // state.
                EasyBLE.getInstance().stopScanQuietly()
                scanning = false
            }
            // Four failures without a success push the count to 4, which is greater than 3. The
            // count is then reset and the prompt replaces this scan.
            if (connectRetryCount > 3) {
                connectRetryCount = 0
                getView()?.showTryReopenPhoneBluetoothPrompt()
            } else {
                EasyBLE.getInstance().startScan()
            }
        }
    }

    override fun stopScan() {
        EasyBLE.getInstance().stopScan()
        handler.removeCallbacks(autoConnectTask)
    }

    private inner class AutoConnectTask : Runnable {
        override fun run() {
            // Once scanning is false, the task stops posting itself again.
            if (scanning) {
                // Auto-connect waits until no firmware update is running, 3000 ms have passed, no
                // connection is in progress, a device has been found, and auto-connect is on.
                if (!GimbalModule.getInstance().hasUpdatingUpdater() &&
                    System.currentTimeMillis() - scanStartTime >= SCAN_DELAY_MS &&
                    !connecting &&
                    discoveredDevices.isNotEmpty() &&
                    isAutoConnect()) {
                    // stopScan also removes this task's pending callbacks.
                    stopScan()
                    discoveredDevices.sort()
                    val device = discoveredDevices[0]
                    if (isConnectedBySys(device)) {
                        getView()?.showDeviceConnectedBySys(device)
                    } else {
                        connect(device)
                    }
                } else {
                    // Checks again in 100 ms.
                    handler.postDelayed(this, 100)
                }
            }
        }
    }

    inner class MyEventObserver : EventObserver, GimbalEventObserver {

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
            // Enabled notifications are treated as the end of a successful connection.
            if (isEnabled) {
                connecting = false
                connectRetryCount = 0
                getView()?.showConnected(request.device as BleDevice)
                getView()?.onConnectSuccess()
                FirmwareChecker(request.device as BleDevice).checkFirmwareUpdates {
                    getView()?.onFirmwareCheckResult(true, true)
                }
            }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectFailed(device: Device, failType: Int) {
            connectRetryCount++
            stopScan()
            getView()?.showConnectFailed()
            // connecting stays true for 80 more ms, so scan callbacks arriving in that window
            // still see a connection in progress.
            handler.postDelayed({ connecting = false }, 80)
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectTimeout(device: Device, type: Int) {
            connectRetryCount++
            stopScan()
            getView()?.showConnectFailed()
            handler.postDelayed({ connecting = false }, 80)
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onBluetoothAdapterStateChanged(state: Int) {
            // Turning Bluetooth off ends any connection attempt and shows the no-device page.
            if (state == BluetoothAdapter.STATE_OFF) {
                connecting = false
                getView()?.showNoDeviceFound()
            }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // Responses with request id 48 carry a GimbalState.
            if (event.requestId == 48) {
                val state = event.data as GimbalState
                if (state.batLevel != -1 && state.batLevel != batteryLevel) {
                    batteryLevel = state.batLevel
                    val displayLevel = UpdateLogExporter.getBatteryLevel(event.device as BleDevice, batteryLevel)
                    // A negative display level from UpdateLogExporter is not shown, although
                    // batteryLevel is still updated.
                    if (displayLevel >= 0) {
                        getView()?.onGimbalBatLevel(displayLevel)
                    }
                }

            }
        }
    }
}
