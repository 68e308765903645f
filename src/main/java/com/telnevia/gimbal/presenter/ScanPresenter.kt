/*
 * Drives BLE scanning and device connection for the scan screen. EasyBLE scan callbacks fill a
 * list of discovered devices. Then either a delayed callback shows the device list, or, in
 * auto-connect mode, a polling runnable picks the first device after sorting and connects to it.
 * Connection outcomes arrive through an EventObserver registered with Gimbal; they clear the
 * connecting flag and update the view. Page changes are also broadcast as string events on the
 * EventBus, and a START_SCAN string event restarts scanning. onAttach registers every listener
 * before scanning can report anything, and onDetach removes them and cancels pending runnables.
 */
package com.telnevia.gimbal.presenter

import android.bluetooth.BluetoothAdapter
import android.os.Handler
import android.os.Looper
import androidx.core.util.forEach

import cn.wandersnail.ble.ConnectionState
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
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ScanContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.entity.Firmware

import com.telnevia.lib.gimbal.ota.Updater
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ScanPresenter(view: ScanContract.View) : BaseScanPresenter<ScanContract.View, IModel>(view, null), ScanContract.Presenter {

    /**
     * Filled by onScanResult and cleared on each scan start. It is sorted before index 0 is taken
     * for auto-connect, so the order depends on BleDevice's own comparison.
     */
    private val discoveredDevices = ArrayList<BleDevice>()
    /**
     * Used as a set of addresses that the scan reported as already connected by the system. It is
     * cleared on every startScan and by clearConnectedDevices.
     */
    private val sysConnectedAddresses = HashMap<String, Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The last state seen, so a drop can be told apart from a failed attempt.
     */
    private var connectionState = ConnectionState.DISCONNECTED

    private val autoConnectRunnable = AutoConnectRunnable()
    /**
     * Kept as one instance so removeCallbacks can cancel any pending delayed post of it.
     */
    private val deviceDiscoveredCallback = Runnable { notifyDeviceDiscovered() }
    private var scanning = false
    /**
     * Set by connect. Cleared by a connect failure or timeout, adapter off, successful
     * notification setup, or a new scan. While set, scan start and stop events are ignored.
     */
    private var connecting = false
    private var scanStartTime = 0L
    private var scanRetryCount = 0
    private val scanListener = object : ScanListener {
        override fun onScanError(errorCode: Int, errorMsg: String) {
            when (errorCode) {
                // Only codes 0 and 1 reach the view; any other error code is ignored.
                0 -> this@ScanPresenter.view?.onLeakLocationPermissions()
                1 -> this@ScanPresenter.view?.onLocationServiceClosed()
            }
        }

        override fun onScanResult(device: Device, connectedBySys: Boolean) {
            if (connectedBySys) {
                sysConnectedAddresses[device.address] = Unit
            }
            // A repeated advertisement from a device already in the list adds nothing and does not
            // refresh the adapter.
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device as BleDevice)
                if (!isAutoConnect) {
                    if (SystemUtils.isRunInDebug(BaseApplication.getInstance())) {
                        notifyDeviceDiscovered()
                    } else {
                        // The delay holds the list page back until discoveryDelayMillis after scan
                        // start. For example, a device found 1200 ms in gives 3000 - 1200 = 1800
                        // ms. A device found at 3500 ms gives a negative delay, so it runs at
                        // once. Debug runs skip the wait.
                        mainHandler.postDelayed(deviceDiscoveredCallback,
                                discoveryDelayMillis - System.currentTimeMillis() + scanStartTime)
                    }
                }
                this@ScanPresenter.view?.refreshDiscoveredDevicesAdapter(discoveredDevices)
            }
        }

        override fun onScanStart() {
            // A scan that starts while a connection is in progress leaves the list and page
            // untouched.
            if (!connecting) {
                scanning = true
                scanStartTime = System.currentTimeMillis()
                // Starts the auto-connect poll, which reposts itself every 100 ms until scanning
                // ends.
                mainHandler.post(autoConnectRunnable)
                discoveredDevices.clear()
                EventBus.getDefault().post("com.telnevia.gimbal.ON_SCAN_START")
                this@ScanPresenter.view?.showScanningPage()
                this@ScanPresenter.view?.refreshDiscoveredDevicesAdapter(discoveredDevices)
            }
        }

        override fun onScanStop() {
            scanning = false
            // Pending callbacks are cancelled because the stop branch below decides the final page
            // itself.
            mainHandler.removeCallbacks(deviceDiscoveredCallback)
            mainHandler.removeCallbacks(autoConnectRunnable)
            if (!connecting) {
                if (discoveredDevices.isNotEmpty()) {
                    discoveredDevices.sort()
                    // Same choice as AutoConnectRunnable: the first device after sorting, unless
                    // the system already holds it.
                    if (isAutoConnect) {
                        val device = discoveredDevices[0]
                        if (isConnectedBySys(device)) {
                            this@ScanPresenter.view?.showDeviceConnectedBySys(device)
                        } else {
                            connect(device)
                        }
                    } else {
                        notifyDeviceDiscovered()
                    }
                } else {
                    this@ScanPresenter.view?.showNoDeviceFound()
                    EventBus.getDefault().post("com.telnevia.gimbal.NO_DEVICE_FOUND")
                }
            }
        }
    }
    private val eventObserver: EventObserver = object : EventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onBluetoothAdapterStateChanged(bluetoothState: Int) {
            if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                connecting = false
                EventBus.getDefault().post("com.telnevia.gimbal.NO_DEVICE_FOUND")
                this@ScanPresenter.view?.showNoDeviceFound()
            }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectFailed(device: cn.wandersnail.ble.Device, failType: Int) {
            connecting = false
            this@ScanPresenter.view?.showConnectFailed()
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectTimeout(device: cn.wandersnail.ble.Device, timeoutType: Int) {
            connecting = false
            this@ScanPresenter.view?.showConnectFailed()
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectionStateChanged(device: cn.wandersnail.ble.Device) {
            // Only a disconnect after services were discovered counts as losing an established
            // link; a drop during a connection attempt does not return to the scan page.
            // connectionState is updated afterwards, so this test sees the previous state.
            if (device.isDisconnected && connectionState == ConnectionState.SERVICE_DISCOVERED) {
                EventBus.getDefault().post("com.telnevia.gimbal.SHOW_SCAN_PAGE")
                this@ScanPresenter.view?.dismissConnecting()
            }
            connectionState = device.connectionState
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onNotificationChanged(request: Request, success: Boolean) {
            // Successful notification setup is the point at which the connection counts as
            // complete.
            if (success) {
                connecting = false
                // With the page stopped, completion is broadcast instead of shown.
                if (isPageStopped) {
                    notifyConnectionCompleted()
                } else {
                    this@ScanPresenter.view?.showConnected()
                }
            }
        }
    }

    private fun notifyDeviceDiscovered() {
        EventBus.getDefault().post("com.telnevia.gimbal.ON_DEVICE_DISCOVERED")
        view?.showDeviceListPage()
    }

    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onStartScanEvent(event: String) {
        // Every String event posted on the bus arrives here, so only START_SCAN is acted on.
        if (event == "com.telnevia.gimbal.START_SCAN") {
            startScan()
        }
    }

    override fun onAttach() {
        EasyBLE.getInstance().addScanListener(scanListener)
        // Each scan lasts 15000 ms, and a lower RSSI limit of -130 admits even very weak signals.
        EasyBLE.getInstance().scanConfiguration.scanPeriodMillis = 15000
        EasyBLE.getInstance().scanConfiguration.rssiLowLimit = -130
        Gimbal.getInstance().registerObserver(eventObserver)
        // EventBus rejects a second registration of the same subscriber, so repeated attaches are
        // guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetach() {
        EasyBLE.getInstance().removeScanListener(scanListener)
        EasyBLE.getInstance().stopScan()
        mainHandler.removeCallbacks(deviceDiscoveredCallback)
        mainHandler.removeCallbacks(autoConnectRunnable)
        Gimbal.getInstance().unregisterObserver(eventObserver)
        EventBus.getDefault().unregister(this)
    }

    override fun clearConnectedDevices() {
        sysConnectedAddresses.clear()
    }

    override fun connect(device: BleDevice) {
        // A device in OTA mode is never connected normally; the code only chooses which firmware
        // to update.
        if (device.otaMode) {
            // A device in OTA mode can only be opened for a forced firmware update
            val props = device.properties.firmwareProperty
            // Keyboard is checked first, then remote, then every other cell type in iteration
            // order. The first type using BLE OTA DFU wins; if none matches, a toast is shown.
            when {
                props.isUpdateSupported(Firmware.Type.KEYBOARD)
                        && props.getUpdateMode(Firmware.Type.KEYBOARD) == Updater.MODE_BLE_OTA_DFU -> {
                    view?.jumpToFirmwareUpdate(device, Firmware.Type.KEYBOARD)
                }
                props.isUpdateSupported(Firmware.Type.REMOTE)
                        && props.getUpdateMode(Firmware.Type.REMOTE) == Updater.MODE_BLE_OTA_DFU -> {
                    view?.jumpToFirmwareUpdate(device, Firmware.Type.REMOTE)
                }
                else -> {
                    props.cells.forEach { k, _ ->
                        val deviceType = Firmware.parseType(k)!!
                        if (props.getUpdateMode(deviceType) == Updater.MODE_BLE_OTA_DFU) {
                            view?.jumpToFirmwareUpdate(device, deviceType)
                            return
                        }
                    }
                    ToastUtils.showShort(R.string.connection_not_supported)
                }
            }
            return
        }
        // The connecting dialog is shown only while the page is active and visible; the connection
        // goes ahead either way.
        if (!isPageStopped && view?.isViewVisible == true) {
            view?.showConnecting(device.properties)
        }
        // Resets the retry counter so the next startScan scans instead of being skipped.
        scanRetryCount = 0
        connecting = true
        // Existing links are released first so only the chosen device stays connected.
        EasyBLE.getInstance().releaseAllConnections()
        BleManager.connect(device, true)
    }

    override fun isConnectedBySys(device: BleDevice): Boolean {
        return sysConnectedAddresses.containsKey(device.address)
    }

    override val isScanning: Boolean
        get() = scanning

    override fun notifyConnectionCompleted() {
        if (isConnected) {
            EventBus.getDefault().post("com.telnevia.gimbal.CONNECTION_COMPLETED")
        }
    }

    override fun reopenBluetooth() {
        // Ask for Bluetooth to be enabled once it has been switched off, or when it is not on at all
        if (EasyBLE.getInstance().bluetoothAdapter?.disable() == true || !EasyBLE.getInstance().isBluetoothOn) {
            view?.requestEnableBluetooth()
        }
    }

    override fun startScan() {
        mainHandler.removeCallbacks(deviceDiscoveredCallback)
        mainHandler.removeCallbacks(autoConnectRunnable)
        sysConnectedAddresses.clear()
        if (!EasyBLE.getInstance().isBluetoothOn) {
            view?.requestEnableBluetooth()
            view?.showNoDeviceFound()
            EventBus.getDefault().post("com.telnevia.gimbal.NO_DEVICE_FOUND")
        } else {
            connecting = false
            // Trace from zero: calls one to three scan. The fourth call raises the counter to 4,
            // which resets it to 0 without scanning, and the fifth call scans again.
            scanRetryCount++
            EasyBLE.getInstance().releaseAllConnections()
            if (scanning) {
                EasyBLE.getInstance().stopScanQuietly()
                // The flag is cleared here directly; otherwise only onScanStop clears it.
                scanning = false
            }
            // Every fourth consecutive request resets the counter instead of scanning
            if (scanRetryCount > 3) {
                scanRetryCount = 0
            } else {
                EasyBLE.getInstance().startScan()
            }
        }
    }

    override fun stopScan() {
        EasyBLE.getInstance().stopScan()
        // Only the auto-connect poll is cancelled here; the discovery callback is cancelled when
        // onScanStop runs.
        mainHandler.removeCallbacks(autoConnectRunnable)
    }

    /**
     * Polls while scanning and connects to the best device once the discovery delay has passed. It
     * keeps waiting while an updater is running, a connection is in progress, the list is empty or
     * auto-connect is off.
     */
    private inner class AutoConnectRunnable : Runnable {
        override fun run() {
            if (scanning) {
                // For example, 2900 ms after scan start this is false and the poll repeats; at
                // 3000 ms or later it becomes true.
                val canAutoConnect = (System.currentTimeMillis() - scanStartTime >= discoveryDelayMillis)
                if (!GimbalModule.getInstance().hasUpdatingUpdater() && canAutoConnect && !connecting
                    && discoveredDevices.isNotEmpty() && isAutoConnect) {
                    stopScan()
                    discoveredDevices.sort()
                    val device = discoveredDevices[0]
                    if (isConnectedBySys(device)) {
                        view?.showDeviceConnectedBySys(device)
                    } else {
                        connect(device)
                    }
                } else {
                    // Retries every 100 ms. Once scanning is false, the chain stops because
                    // nothing is reposted.
                    mainHandler.postDelayed(this, 100L)
                }
            }
        }
    }

    companion object {
        /**
         * Minimum time in milliseconds between scan start and either showing the list or
         * auto-connecting.
         */
        private const val discoveryDelayMillis = 3000L
    }
}
