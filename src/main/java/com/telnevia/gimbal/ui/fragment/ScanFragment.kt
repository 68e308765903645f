/*
 * Shows one of three states, scanning, no device found or the discovered-device list, as the
 * presenter directs. It also turns the presenter's connection and permission events into dialogs.
 * The list adapter is given the presenter, so rows can act on it directly. Connection runs through
 * one ConnectingDialog: showConnecting replaces it, while showConnected and showConnectFailed only
 * change its state and then tell the presenter to finish or to scan again.
 */
package com.telnevia.gimbal.ui.fragment

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ListView
import cn.wandersnail.commons.helper.PermissionsRequester
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ScanContract
import com.telnevia.gimbal.presenter.ScanPresenter
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.gimbal.ui.adapter.DiscoveredDeviceListAdapter
import com.telnevia.gimbal.ui.dialog.ConnectingDialog
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * The scan page of the gimbal tab: scanning, no device found, or the list of discovered gimbals.
 * It lies folded above the connected page in the gimbal tab's PullSwitchView.
 */
class ScanFragment : BaseMvpFragment<ScanContract.View, ScanContract.Presenter>(), ScanContract.View {
    private var adapter: DiscoveredDeviceListAdapter? = null
    private var connectingDialog: ConnectingDialog? = null
    /**
     * Created on the first missing-permission report and reused afterwards.
     */
    private var permissionsRequester: PermissionsRequester? = null

    override fun getLayoutId() = R.layout.fragment_scan

    override fun createPresenter(): ScanContract.Presenter = ScanPresenter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = DiscoveredDeviceListAdapter(requireActivity(), presenter)
        view.findViewById<ListView>(R.id.lvDevices).adapter = adapter
        view.findViewById<View>(R.id.tvRescan).setOnClickListener { presenter.startScan() }
        // Giving the layout a click listener makes it clickable, so taps on it are consumed there
        // instead of reaching views behind it.
        view.findViewById<View>(R.id.layoutNoDeviceFound).setOnClickListener(NoOpClickListener)
    }

    private fun show(id: Int) {
        // After each call exactly one of the three views is visible, and the others are GONE.
        listOf(R.id.layoutScan, R.id.layoutNoDeviceFound, R.id.lvDevices).forEach {
            requireView().findViewById<View>(it).visibility = if (it == id) View.VISIBLE else View.GONE
        }
    }

    override fun refreshDiscoveredDevicesAdapter(devices: List<BleDevice>) {
        adapter?.refresh(devices)
    }

    /**
     * Outside GimbalMainFragment the parent check gives null, and null != false counts as visible;
     * inside it, the scan page must also be open.
     */
    override val isViewVisible: Boolean
        get() = isVisible && (parentFragment as? GimbalMainFragment)?.isScanPageVisible != false

    override fun showScanningPage() = show(R.id.layoutScan)

    override fun showNoDeviceFound() = show(R.id.layoutNoDeviceFound)

    override fun showDeviceListPage() = show(R.id.lvDevices)

    override fun onLeakLocationPermissions() {
        if (permissionsRequester == null) {
            permissionsRequester = PermissionsRequester(requireActivity())
        }
        permissionsRequester?.checkAndRequest(arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    override fun requestEnableBluetooth() {
        startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    override fun onLocationServiceClosed() {
        // The dialog cannot be cancelled; its positive button opens the system location settings.
        DefaultAlertDialog(requireActivity()).setMessage(R.string.need_location_service)
            .setNegativeButton(android.R.string.cancel, StopScanClickListener)
            .setPositiveButton(R.string.go_open) {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }.setCancelable(false)
            .show()
    }

    override fun showConnecting(properties: BleProperties) {
        // The previous dialog is dismissed before a new one replaces it, so only one connecting
        // dialog is up.
        connectingDialog?.dismiss()
        connectingDialog = ConnectingDialog(requireActivity()).apply {
            this.properties = properties
            show()
        }
    }

    override fun dismissConnecting() {
        connectingDialog?.dismiss()
    }

    override fun showConnected() {
        connectingDialog?.state = ConnectingDialog.STATE_CONNECTED
        // The dialog stays up showing the connected state while the presenter is told the
        // connection is complete.
        presenter.notifyConnectionCompleted()
    }

    override fun showConnectFailed() {
        connectingDialog?.state = ConnectingDialog.STATE_CONNECT_FAIL
        // A failed connection goes straight back to scanning.
        presenter.startScan()
    }

    override fun showDeviceConnectedBySys(device: BleDevice) {
        // The dialog cannot be cancelled, so the user must either connect anyway or open Bluetooth
        // settings, which also clears the presenter's connected devices.
        DefaultAlertDialog(requireActivity()).setMessage(R.string.sys_connected_warn)
            .setCancelable(false)
            .setNegativeButton(R.string.connect_anyway) { presenter.connect(device) }
            .setPositiveButton(R.string.go_to_settings) {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                presenter.clearConnectedDevices()
            }.show()
    }

    override fun showTryReopenPhoneBluetoothPrompt() {
        DefaultAlertDialog(requireActivity()).setMessage(R.string.try_reopen_bluetooth_prompt)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.yes) { presenter.reopenBluetooth() }
            .show()
    }

    override fun jumpToFirmwareUpdate(device: BleDevice, type: Firmware.Type) {
        // The entry page gets the type as type.value, along with the device itself.
        startActivity(Intent(requireActivity(), FirmwareUpdateEntranceActivity::class.java)
            .putExtra("type", type.value).putExtra("device", device))
    }

    override fun onScroll(offsetPersent: Float, offsetDistance: Int) {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
