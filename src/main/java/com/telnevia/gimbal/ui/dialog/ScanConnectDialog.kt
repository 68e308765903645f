/*
 * Shows one of five panels (scanning, device list, no device found, connecting, connected) as the
 * presenter reports scan and connection progress through the ScanConnectContract.View callbacks.
 * User actions, such as tapping a listed device, pulling to refresh, rescanning or toggling
 * auto-connect, go back to the presenter, and most of them start a new scan. Before a connect,
 * preConnect asks the presenter whether the system already holds the device and warns first if so.
 * While shown, a ScreenOrientationMonitor rotates the whole view to follow the phone and reapplies
 * the background corners and gravity. The monitor is stopped on dismiss.
 */
package com.telnevia.gimbal.ui.dialog

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import cn.wandersnail.commons.helper.PermissionsRequester
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.listview.PullRefreshLayout
import cn.wandersnail.widget.textview.SwitchButton

import com.telnevia.basic.model.ScreenOrientationMonitor
import com.telnevia.basic.mvp.BaseMvpDialog
import com.telnevia.gimbal.R
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.ScanConnectContract
import com.telnevia.gimbal.presenter.ScanConnectPresenter
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * 扫描、连接设备弹窗
 * @param activity Activity实例
 */
class ScanConnectDialog(
    activity: Activity
) : BaseMvpDialog<ScanConnectContract.View, ScanConnectContract.Presenter>(
    activity,
    R.layout.dialog_scan_connect
), ScanConnectContract.View {
    /**
     * Rotation in degrees as reported by the orientation monitor. It decides the rounded corners
     * and gravity in updateViews.
     */
    private var currentRotation = 0
    /**
     * Created on the first onShow and reused on later shows, so only one monitor exists per
     * dialog.
     */
    private var orientationListener: ScreenOrientationMonitor? = null
    private val layoutDeviceList: View = view.findViewById(R.id.layoutDeviceList)
    private val layoutScanning: View = view.findViewById(R.id.layoutScan)
    private val layoutConnected: View = view.findViewById(R.id.layoutConnected)
    private val layoutNoDeviceFound: View = view.findViewById(R.id.layoutNoDeviceFound)
    private val layoutConnecting: View = view.findViewById(R.id.layoutConnecting)
    private val ivUpgrade: ImageView = view.findViewById(R.id.ivUpgrade)
    private val ivConnectingProduct: ImageView = view.findViewById(R.id.ivConnectingProduct)
    private val ivProduct: ImageView = view.findViewById(R.id.ivProduct)
    private val ivPower: ImageView = view.findViewById(R.id.ivPower)
    private val ivConnecting: ImageView = view.findViewById(R.id.ivConnecting)
    private val ivScanning: ImageView = view.findViewById(R.id.ivScanning)
    private val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    private val tvConnectingProduct: TextView = view.findViewById(R.id.tvConnectingProduct)
    private val tvConnectFail: TextView = view.findViewById(R.id.tvConnectFail)
    private val tvDeviceName: TextView = view.findViewById(R.id.tvDeviceName)
    private val listAdapter = DeviceListAdapter(activity)
    /**
     * Created on the first permission request and reused after that.
     */
    private var permissionsRequester: PermissionsRequester? = null

    init {
        // The dialog is square, sized to the shorter screen side, so its footprint stays the same
        // when the view is rotated by 90 degrees. For example, a 1080x2340 screen gives a
        // 1080x1080 dialog.
        val size = Math.min(UiUtils.getDisplayScreenHeight(), UiUtils.getDisplayScreenWidth())
        setSize(size, size)
        setDimAmount(0.3f)
        setCanceledOnTouchOutside(false)
        // Runs with currentRotation still 0, so the first layout is portrait, with rounded corners
        // and top gravity.
        updateViews()
        view.findViewById<View>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        val listView: ListView = view.findViewById(R.id.lvDevices)
        val refreshLayout: PullRefreshLayout = view.findViewById(R.id.refreshLayout)
        UiUtils.setFont(tvConnectingProduct, "font/DINCond-Bold.otf")
        listView.adapter = listAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            preConnect(listAdapter.getItem(position))
        }
        refreshLayout.setOnRefreshListener {
            // After 200 ms the refresh indicator is hidden and a new scan replaces the
            // pull-to-refresh.
            refreshLayout.postDelayed({
                // 重新开启一轮扫描
                refreshLayout.isRefreshing = false
                presenter.startScan()
            }, 200)
        }
        view.findViewById<View>(R.id.tvRescan).setOnClickListener {
            presenter.startScan()
        }
        val sbAutoConnect: SwitchButton = view.findViewById(R.id.sbAutoConnect)
        // The saved state is set before the listener is attached, so it neither calls
        // setAutoConnect nor starts a scan.
        sbAutoConnect.setCheckedImmediately(presenter.isAutoConnect())
        sbAutoConnect.setOnCheckedChangeListener { _, isChecked ->
            presenter.setAutoConnect(isChecked)
            // 改变这个值时，重新开启一个新的扫描
            presenter.startScan()
        }
        view.findViewById<View>(R.id.btnOk).setOnClickListener {
            presenter.startScan()
        }
        // Unlike jumpToFirmwareUpdate, this opens the entrance screen with no type or device
        // extras.
        ivUpgrade.setOnClickListener {
            dismiss()
            activity.startActivity(Intent(context, FirmwareUpdateEntranceActivity::class.java))
        }
    }

    override fun createPresenter(): ScanConnectContract.Presenter = ScanConnectPresenter(this)

    /**
     * 0 and 180 count as portrait. 90, 270 and any other value count as landscape.
     */
    private val isPortrait get() = currentRotation == 0 || currentRotation == 180

    /**
     * 发起连接前的检查
     */
    private fun preConnect(device: BleDevice) {
        // 设备已被系统连接时，先提示用户
        if (presenter.isConnectedBySys(device)) {
            // The dialog cannot be cancelled, so the user must choose. "Connect anyway" connects.
            // "Go to settings" opens Bluetooth settings and clears the presenter's connected
            // devices instead of connecting.
            DefaultAlertDialog(activity).setMessage(R.string.sys_connected_warn)
                .setCancelable(false)
                .setNegativeButton(R.string.connect_anyway) {
                    presenter.connect(device)
                }.setPositiveButton(R.string.go_to_settings) {
                    activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    presenter.clearConnectedDevices()
                }.show()
        } else {
            presenter.connect(device)
        }
    }

    /**
     * Makes exactly the given layout visible and hides the other four. Views are compared by
     * reference, so a view outside these five hides all of them.
     */
    private fun show(view: View) {
        layoutScanning.visibility = if (view == layoutScanning) View.VISIBLE else View.GONE
        layoutDeviceList.visibility = if (view == layoutDeviceList) View.VISIBLE else View.GONE
        layoutConnected.visibility = if (view == layoutConnected) View.VISIBLE else View.GONE
        layoutNoDeviceFound.visibility = if (view == layoutNoDeviceFound) View.VISIBLE else View.GONE
        layoutConnecting.visibility = if (view == layoutConnecting) View.VISIBLE else View.GONE
    }

    override fun showScanningPage() {
        show(layoutScanning)
        tvTitle.setText(R.string.discover_device)
        ivUpgrade.visibility = View.GONE
    }

    /**
     * Resets the result of any earlier failed attempt: the connecting animation is shown again and
     * the failure text is hidden.
     */
    override fun showConnecting(properties: BleProperties) {
        tvTitle.setText(R.string.connecting)
        ivConnectingProduct.setImageResource(UpdateLogExporter.getProductType(properties.model))
        tvConnectingProduct.text = properties.officialModel
        ivConnecting.visibility = View.VISIBLE
        tvConnectFail.visibility = View.GONE
        show(layoutConnecting)
    }

    override fun onConnectSuccess() {
        dismiss()
    }

    /**
     * The upgrade icon is made visible only here. showScanningPage hides it again.
     */
    override fun showConnected(device: BleDevice) {
        show(layoutConnected)
        tvTitle.text = device.properties.officialModel
        ivUpgrade.visibility = View.VISIBLE
        tvDeviceName.text = context.getString(R.string.current_device, device.name)
        ivProduct.setImageResource(UpdateLogExporter.getProductType(device.properties.model))
    }

    override fun showDeviceListPage() {
        show(layoutDeviceList)
    }

    override fun showNoDeviceFound() {
        show(layoutNoDeviceFound)
    }

    /**
     * Passes the firmware type's raw value under "type" and the device under "device".
     */
    override fun jumpToFirmwareUpdate(device: BleDevice, type: Firmware.Type) {
        val intent = Intent(activity, FirmwareUpdateEntranceActivity::class.java)
        intent.putExtra("type", type.value)
        intent.putExtra("device", device)
        activity.startActivity(intent)
    }

    /**
     * 更新布局，设置背景和对齐
     */
    private fun updateViews() {
        // Dark solid background. Two corners are rounded by 18 dp only in portrait, and landscape
        // gets square corners.
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.parseColor("#181818"))
        if (isPortrait) {
            builder.round(0f, 0f, UiUtils.dp2pxF(18f), UiUtils.dp2pxF(18f))
        }
        view.background = builder.build()
        // Rotations 0 and 90 anchor the dialog to the top. Rotations 180 and 270 anchor it to the
        // bottom.
        setGravity(if (currentRotation == 0 || currentRotation == 90) Gravity.TOP else Gravity.BOTTOM)
    }

    override fun onShow() {
        super.onShow()
        // 开始播放ImageView的逐帧动画
        (ivScanning.drawable as AnimationDrawable).let {
            if (!it.isRunning) it.start()
        }
        (ivConnecting.drawable as AnimationDrawable).let {
            if (!it.isRunning) it.start()
        }
        // 弹窗随手机方向旋转
        if (orientationListener == null) {
            orientationListener = object : ScreenOrientationMonitor(activity) {
                override fun onRotationChanged(rotation: Int) {
                    // Ignores reports of the rotation already applied. A change rotates the whole
                    // view and recomputes the background and gravity.
                    if (rotation != this@ScanConnectDialog.currentRotation) {
                        this@ScanConnectDialog.currentRotation = rotation
                        view.rotation = rotation.toFloat()
                        updateViews()
                    }
                }
            }
            orientationListener!!.autoRotate = false
        }
        orientationListener!!.startListening()
        // Takes the monitor's current rotation each time the dialog is shown.
        currentRotation = orientationListener!!.currentRotation
    }

    override fun onDismiss() {
        super.onDismiss()
        // Only stops listening. The monitor is kept and restarted by the next onShow.
        orientationListener?.stopListening()
    }

    override fun showConnectFailed() {
        ivConnecting.visibility = View.GONE
        tvConnectFail.visibility = View.VISIBLE
        // After a failure the failure text stays on the connecting page for 1.5 s, and then a new
        // scan starts.
        tvConnectFail.postDelayed({
            // 1.5秒后重新扫描
            presenter.startScan()
        }, 1500)
    }

    /**
     * Loading state is not displayed by this dialog.
     */
    override fun showLoading() {
        // do nothing
    }

    override fun hideLoading() {
        // do nothing
    }

    /**
     * Cancel just closes the prompt. Confirming asks the presenter to reopen Bluetooth.
     */
    override fun showTryReopenPhoneBluetoothPrompt() {
        DefaultAlertDialog(activity).setMessage(R.string.try_reopen_bluetooth_prompt)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.yes) {
                presenter.reopenBluetooth()
            }.show()
    }

    override fun requestEnableBluetooth() {
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    /**
     * The prompt cannot be dismissed without a choice. Cancel stops the BLE scan. "Go open" opens
     * location settings and does not stop the scan.
     */
    override fun onLocationServiceClosed() {
        DefaultAlertDialog(activity).setMessage(R.string.need_location_service)
            .setNegativeButton(android.R.string.cancel, StopScanClickListener)
            .setPositiveButton(R.string.go_open) {
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }.setCancelable(false)
            .show()
    }

    /**
     * Replaces the list contents with the presenter's current discovered devices.
     */
    override fun refreshDiscoveredDevicesAdapter(devices: List<BleDevice>) {
        listAdapter.refresh(devices)
    }

    override fun showDeviceConnectedBySys(device: BleDevice) {
        // A device the presenter reports as connected by the system goes through the same check as
        // a tapped row, so the warning appears when the presenter still reports it as connected.
        preConnect(device)
    }

    override fun onGimbalBatLevel(level: Int) {
        // The battery icon stays hidden until the first level arrives. The level then selects the
        // drawable's image level.
        ivPower.visibility = View.VISIBLE
        ivPower.setImageLevel(level)
    }

    override fun onFirmwareCheckResult(hasNew: Boolean, prompt: Boolean) {
        // The selected state of the upgrade icon marks available firmware. A toast appears only
        // when there is new firmware and the presenter asks for a prompt.
        ivUpgrade.isSelected = hasNew
        if (hasNew && prompt) {
            ToastUtils.showShort(R.string.new_firmware_prompt)
        }
    }

    override fun onLeakLocationPermissions() {
        // One requester is kept per dialog and asks only for fine location.
        if (permissionsRequester == null) {
            permissionsRequester = PermissionsRequester(activity)
        }
        permissionsRequester?.checkAndRequest(arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /**
     * Each row shows the product image chosen from the device's model, and the device name.
     */
    private class DeviceListAdapter(context: Context) : BaseListAdapter<BleDevice>(context) {
        override fun createViewHolder(position: Int): BaseViewHolder<BleDevice> {
            return object : InflatedViewHolder<BleDevice>(context, R.layout.item_discovered_device_54) {
                private val ivProduct: ImageView = getView(R.id.ivProduct)
                private val tvName: TextView = getView(R.id.tvName)

                override fun onBind(item: BleDevice, position: Int) {
                    ivProduct.setImageResource(UpdateLogExporter.getProductType(item.properties.model))
                    tvName.text = item.name
                }
            }
        }
    }
}
