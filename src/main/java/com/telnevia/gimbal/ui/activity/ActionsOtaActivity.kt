/*
 * Runs a firmware update of an audio board over classic Bluetooth, using the board library's
 * device, manager and OTA updater. After the user confirms, the BLE link to the latest device is
 * released. Discovery then looks for a board whose name matches that device, and a match is
 * connected. On connection, a manager and updater are built and wired to each other through custom
 * data, and the firmware version check leads into startUpdate, which checks the package and starts
 * the transfer. Timeout runnables on the shared handler offer retry dialogs, and onDestroy
 * releases the board objects and reconnects BLE.
 */
package com.telnevia.gimbal.ui.activity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.callback.ScanListener
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.textview.RoundTextView

import com.actions.ibluz.factory.BluzDeviceFactory
import com.actions.ibluz.factory.IBluzDevice
import com.actions.ibluz.manager.BluzManager
import com.actions.ibluz.manager.BluzManagerData
import com.actions.ibluz.ota.updater.OTAUpdater
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener
import com.actions.ibluz.ota.updater.OnSendOtaDataListener
import com.actions.ibluz.ota.updater.OnUpdateListener
import com.actions.ibluz.ota.updater.Update
import com.actions.ibluz.ota.updater.UpdatePartConfig
import com.alibaba.fastjson.JSON
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.R
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager

import java.util.Locale

class ActionsOtaActivity : BaseActivity() {
    /**
     * Wait after a connect attempt before the retry dialog appears; discovery uses its own
     * 10-second limit in startDiscovery.
     */
    private val timeoutMillis = 30 * 1000L
    private var bleDevice: BleDevice? = null
    private var bluzDevice: IBluzDevice? = null
    private var otaUpdater: OTAUpdater? = null
    private var bluzManager: BluzManager? = null
    private var handler = Handler()
    private var scanning = false
    private var scanNothingDialog: DefaultAlertDialog? = null
    private var connectFailDialog: DefaultAlertDialog? = null
    /**
     * Set once the update completes; after that, connect and disconnect callbacks no longer
     * connect or rediscover, so the board's reboot does not restart the flow.
     */
    private var stopped = false
    private var loadDialog: LoadDialog? = null
    // set once the BLE connection was released for the OTA, so it is restored on destroy
    private var bleReleased = false
    /**
     * Board chosen by isTargetDevice; null means none matched yet, which lets the timeout
     * runnables tell "nothing found" apart from "found but not connected".
     */
    private var connectedDevice: BluetoothDevice? = null
    private var partConfig: UpdatePartConfig? = null
    /**
     * True while the OTA transfer runs; it blocks back navigation and keeps both timeout dialogs
     * from showing.
     */
    private var upgrading = false

    private var newVersion = ""
    private var moduleNum = ""
    private var currentVersion: String? = null
    private var plan: String? = null
    private var firmwarePath = ""
    private val connectionListener = object : IBluzDevice.OnConnectionListener {
        override fun onConnected(device: BluetoothDevice?) {
            if (!stopped) {
                connectedDevice = device
                handler.removeCallbacks(connectTimeoutRunnable)
                handler.removeCallbacks(discoveryTimeoutRunnable)

                loadDialog?.setText(R.string.upgrade_preparing)
                loadDialog?.show()
                // initBluzManager leaves bluzManager null when bluzDevice is null, and the next
                // check treats that as an unsupported board.
                initBluzManager()
                if (bluzManager != null) {
                    // Built once per connection; resetUpdater nulls it on disconnect, so a
                    // reconnection builds a fresh updater wired to the new manager.
                    if (otaUpdater == null) {
                        // Outgoing OTA packets go out as custom data through the manager, and
                        // incoming custom data is fed back to the updater, so both directions
                        // share one link.
                        otaUpdater = OTAUpdater(
                                this@ActionsOtaActivity,
                                OnSendOtaDataListener { data -> bluzManager?.sendCustomData(data) })
                        bluzManager?.addOnCustomDataListener(object : BluzManagerData.OnCustomDataListener {
                            override fun onReady(data: ByteArray) {
                                otaUpdater?.onReceive(data)
                            }
                        })
                    }
                    checkFirmwareVersion()
                } else {
                    ToastUtils.showShort(R.string.bt_borad_not_support_ota)
                    onBackPressed()
                }
            }
        }

        override fun onDisconnected(device: BluetoothDevice) {
            // Only the chosen board dropping counts; disconnects of other devices are ignored.
            if (connectedDevice != null && connectedDevice!!.address == device.address) {
                otaUpdater?.suspendUpdate()
                resetUpdater()
                releaseBluzManager()
                ToastUtils.showShort(R.string.msg_bt_disconnected)
                // Once the update has completed, stopped is set, so the board's reboot disconnect
                // does not start a new search.
                if (!stopped) {
                    startDiscovery()
                }
            }
        }
    }

    private val scanListener = object : ScanListener {
        override fun onScanResult(device: Device) {
            // Acts only while scanning is set and the scanned device equals the BLE device read in
            // onCreate.
            if (scanning && device == bleDevice) {
                loadDialog!!.dismiss()
                showResult(true)
            }
        }

        override fun onScanResult(device: Device, isConnectedDevice: Boolean) {
        }

        override fun onScanError(errorCode: Int, errorMsg: String) {
        }

        override fun onScanStart() {
        }

        override fun onScanStop() {
            // Each stopped scan schedules another one 2 s later through StartScanRunnable;
            // onDestroy clears the handler so the loop ends with the screen.
            handler.postDelayed(StartScanRunnable, 2000)
        }
    }

    private val discoveryListener = object : IBluzDevice.OnDiscoveryListener {
        override fun onConnectionStateChanged(device: BluetoothDevice?, state: Int) {
            // For the chosen board, a reported state of 11 cancels both timeouts and closes the
            // retry dialog.
            if (device != null && connectedDevice != null && device.address == connectedDevice!!.address && state == 11) {
                handler.removeCallbacks(connectTimeoutRunnable)
                handler.removeCallbacks(discoveryTimeoutRunnable)
                connectFailDialog?.dismiss()
            }
        }

        override fun onDiscoveryFinished() {
        }

        override fun onDiscoveryStarted() {
        }

        override fun onFound(device: BluetoothDevice?) {
            // isTargetDevice also stores the match in connectedDevice, which
            // connectTimeoutRunnable later relies on.
            if (isTargetDevice(device)) {
                handler.removeCallbacks(discoveryTimeoutRunnable)
                handler.removeCallbacks(connectTimeoutRunnable)
                if (!stopped && !upgrading) {
                    loadDialog?.setText(R.string.bt_dialog_are_connected)
                    loadDialog?.show()
                    // A 30 s timeout is armed with each connect attempt; onConnected or state 11
                    // cancels it.
                    bluzDevice!!.connect(device)
                    handler.postDelayed(connectTimeoutRunnable, timeoutMillis)
                }
            }
        }
    }

    private val discoveryTimeoutRunnable = Runnable {
        // Runs 10 s after startDiscovery; if no board was matched, the user may search again or
        // leave. The dialog is built once and reused.
        if (connectedDevice == null && !upgrading) {
            if (scanNothingDialog == null) {
                scanNothingDialog = DefaultAlertDialog(this)
                        .setMessage(R.string.bt_dialog_scan_nothing)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, View.OnClickListener {
                            upgrading = false
                            onBackPressed()
                        })
                        .setPositiveButton(R.string.search_again) { startDiscovery() }
            }

            loadDialog!!.dismiss()
            scanNothingDialog?.show()
        }
    }

    private val connectTimeoutRunnable = Runnable {
        // Reaching here means a board was matched but neither onConnected nor state 11 arrived
        // within 30 s.
        if (connectedDevice != null && !upgrading) {
            if (connectFailDialog == null) {
                connectFailDialog = DefaultAlertDialog(this)
                        .setMessage(R.string.ble_connection_fails)
                        .setCancelable(false)
                        .setNegativeButton(R.string.no, View.OnClickListener {
                            upgrading = false
                            onBackPressed()
                        })
                        .setPositiveButton(R.string.yes) {
                            // Retries the same board without a new discovery.
                            bluzDevice!!.connect(connectedDevice)
                        }
            }

            loadDialog?.dismiss()
            connectFailDialog?.show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews(cell: FileVerInfo.Cell) {
        // A missing or empty extra is shown as the unknown label.
        var currentVer = intent.getStringExtra("version_name") ?: ""
        if (currentVer.isEmpty()) {
            currentVer = getString(R.string.unknown)
        }
        val titleBar = findViewById<SimpleTitleBar>(R.id.titleBar)
        titleBar.setBarBackgroundColor(Color.TRANSPARENT)
        titleBar.setDivicerVisible(false)
        loadDialog = LoadDialog(this)
        val tvCurrent = findViewById<TextView>(R.id.tvCurrent)
        tvCurrent.text = getString(R.string.upgrade_current_version) + currentVer
        val tvNew = findViewById<TextView>(R.id.tvNew)
        tvNew.text = getString(R.string.upgrade_target_version) + cell.version
        val tvUpdateContent = findViewById<TextView>(R.id.tvUpdateContent)
        // The Chinese description is used when the default locale's language is Chinese, the
        // English one otherwise.
        tvUpdateContent.text =
                if (Locale.CHINESE.language == Locale.getDefault().language) cell.descCh else cell.descEn
        // The upgrade button is enabled only while the checkbox is ticked.
        findViewById<CheckBox>(R.id.chkGotIt).setOnCheckedChangeListener { _, isChecked ->
            val btnUpgrade = findViewById<RoundTextView>(R.id.btnUpgrade)
            btnUpgrade.isEnabled = isChecked
        }
        findViewById<RoundTextView>(R.id.btnUpgrade).setOnClickListener {
            findViewById<RelativeLayout>(R.id.layoutProgress).visibility = View.VISIBLE
            tvCurrent.visibility = View.GONE
            tvNew.visibility = View.GONE
            tvUpdateContent.visibility = View.GONE
            findViewById<RoundTextView>(R.id.btnUpgrade).isEnabled = false
            findViewById<CheckBox>(R.id.chkGotIt).isEnabled = false
            findViewById<ScrollView>(R.id.scrollView).post { findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_UP) }
            // The dialog warns that the BLE link will drop; cancel closes the screen, and OK
            // starts the board search.
            DefaultAlertDialog(this)
                    .setMessage(R.string.spg2_ota_disconnct_warn)
                    .setNegativeButton(android.R.string.cancel) {
                        finish()
                    }
                    .setPositiveButton(android.R.string.ok) {
                        // Set before initDevice, so onDestroy reconnects the BLE device even when
                        // no board device could be created.
                        bleReleased = true
                        if (initDevice()) {
                            EasyBLE.getInstance().addScanListener(scanListener)
                            // The BLE connection is released before the board search begins;
                            // onDestroy restores it.
                            EasyBLE.getInstance().releaseConnection(bleDevice)
                            findBoard()
                        } else {
                            ToastUtils.showShort(R.string.bt_borad_not_support_ota)
                            onBackPressed()
                        }
                    }
                    .setCancelable(false)
                    .show()
        }
        // Progress runs over 1000 steps, matching the scaling in onUpdateProgress and the full
        // value set in onUpdateComplete.
        findViewById<ProgressBar>(R.id.progressBar).max = 1000
        loadDialog = LoadDialog(this)
        loadDialog!!.setCancelable(false)
    }

    /**
     * Looks for the audio board once its device exists.
     */
    private fun findBoard() {
        // Looks at the board library's current link, the plain one first and then A2DP; a linked
        // device that is not the target is unbonded before discovery starts.
        var device: BluetoothDevice? = bluzDevice?.connectedDevice
        if (device == null) {
            device = bluzDevice?.connectedA2dpDevice
        }
        if (device != null && !isTargetDevice(device)) {
            // 解除配对
            EasyBLE.getInstance().removeBond(device.address)
        }
        startDiscovery()
    }

    /**
     * While upgrading, back only shows a toast.
     */
    override fun onBackPressed() {
        if (!upgrading) {
            super.onBackPressed()
        } else {
            ToastUtils.showShort(R.string.updateing)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Its name is matched in isTargetDevice, and it is reconnected in onDestroy.
        bleDevice = BleManager.getLatestDevice()
        firmwarePath = intent.getStringExtra("path") ?: ""
        var fileVerInfo = intent.getStringExtra("info")
        // Unparseable info gives null, and like an empty path leads straight to the failure
        // result.
        var cell = try {
            JSON.parseObject(fileVerInfo, FileVerInfo.Cell::class.java)
        } catch (e: Exception) {
            null
        }
        if (!TextUtils.isEmpty(firmwarePath) && cell != null) {
            setContentView(R.layout.activity_firmware_update)
            initViews(cell)
        } else {
            showError("固件路径为空")
        }
    }

    /**
     * Logs the message and reports failure through showResult(false).
     */
    private fun showError(s: String?) {
        Logger.e("ActionsOtaActivity", "ota--$s")
        // 升级失败
        showResult(false)
    }

    /**
     * Scanning and pending runnables stop first, so no delayed scan, dialog or result fires after
     * teardown. The updater, manager and device are then released, and the BLE device is
     * reconnected if it was released.
     */
    override fun onDestroy() {
        EasyBLE.getInstance().removeScanListener(scanListener)
        EasyBLE.getInstance().stopScan()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()

        otaUpdater?.suspendUpdate()
        resetUpdater()
        releaseBluzManager()
        releaseDevice()
        if (bleReleased) {
            bleDevice?.let { BleManager.connect(it, true) }
        }
    }

    private fun isTargetDevice(device: BluetoothDevice?): Boolean {
        // Matches only while no board is chosen. Example: the name "ab_spg2audio_7" becomes AB,
        // SPG2AUDIO and 7, and a BLE device named "G_X_7" has 7 as its third part, so the board is
        // taken and stored. Names without exactly three parts never match.
        if (connectedDevice == null && device != null && device.name != null) {
            val connectedDeviceName = device.name.toUpperCase(Locale.ENGLISH)
            val names = connectedDeviceName.split("_")
            if (names.size == 3) {
                val deviceName = bleDevice!!.name.toUpperCase(Locale.ENGLISH)
                val devNames = deviceName.split("_")
                if (names[1] == "SPG2AUDIO" && names[2] == devNames.getOrNull(2)) {
                    connectedDevice = device
                    return true
                }
            }
        }
        return false
    }

    private fun showResult(success: Boolean) {
        // Each outcome ends in a message dialog whose OK button runs HomeNavigateListener.
        upgrading = false
        loadDialog?.dismiss()
        showMsgDialog(
                this,
                if (success) getString(R.string.upgrade_success) else getString(R.string.upgrade_fail),
                getString(android.R.string.ok),
                HomeNavigateListener)
    }

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {

    }

    private fun checkFirmwareVersion() {
        // A successful check fills currentVersion and plan, which startUpdate compares against the
        // package.
        otaUpdater!!.getFirmWareVersion(object : OnCheckFirmwareListener {
            override fun onCheckFWVersionSuccess(curVer: String?, plan: String?) {
                currentVersion = curVer
                this@ActionsOtaActivity.plan = plan
                startUpdate()
            }

            override fun onCheckFWVersionError(errorCode: Int) {
                showError("当前固件版本获取失败")
            }
        })
    }

    private fun initBluzManager() {
        bluzManager = bluzDevice?.let {
            // When the manager reports ready, it sets the board's system time and foreground mode.
            BluzManager(this, it, object : BluzManagerData.OnManagerReadyListener {
                override fun onReady() {
                    bluzManager?.setSystemTime()
                    bluzManager?.setForeground(true)
                }
            })
        }
    }

    private fun initDevice(): Boolean {
        // Listeners are registered before discovery so that onFound and onConnected reach this
        // screen; the result tells whether the factory gave a device.
        bluzDevice = BluzDeviceFactory.getDevice(this)
        bluzDevice?.setOnConnectionListener(connectionListener)
        bluzDevice?.setOnDiscoveryListener(discoveryListener)
        initParts()
        return bluzDevice != null
    }

    private fun initParts() {
        // The part layout is read from an asset; if that throws, partConfig stays null and the
        // exception is only printed.
        try {
            val inputStream = assets.open("spg2/OTA.xml")
            partConfig = UpdatePartConfig(inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseBluzManager() {
        bluzManager?.release()
        bluzManager = null
    }

    private fun releaseDevice() {
        bluzDevice?.setOnConnectionListener(null)
        bluzDevice?.setOnDiscoveryListener(null)
        bluzDevice?.release()
        bluzDevice = null
    }

    private fun resetUpdater() {
        upgrading = false
        otaUpdater?.release()
        otaUpdater = null
        // Clearing connectedDevice lets isTargetDevice match a board again.
        connectedDevice = null
    }

    private fun startDiscovery() {
        // Resets the chosen board before searching and arms the 10 s discovery timeout.
        connectedDevice = null
        loadDialog?.setText(R.string.bluetooth_scanning)
        loadDialog?.show()
        bluzDevice?.startDiscovery()
        handler.postDelayed(discoveryTimeoutRunnable, 10 * 1000L)
    }

    private fun startUpdate() {
        try {
            val build = Update.Builder()
            build.addFirmware(firmwarePath)
            build.listener(object : OnUpdateListener {
                override fun onUpdateComplete() {
                    // Set first, so the disconnect caused by the reboot does not restart
                    // discovery.
                    stopped = true
                    //更新完成,开始重启
                    findViewById<ProgressBar>(R.id.progressBar).progress = 1000
                    otaUpdater!!.confirmUpdateAndReboot()
                    loadDialog?.setText(R.string.updateing)
                    loadDialog!!.show()
                    // BLE scanning restarts 5 s after the reboot command, and success is shown 30
                    // s after it in any case.
                    handler.postDelayed(RestartScanRunnable, 5000)
                    handler.postDelayed({
                        showResult(true)
                    }, 30000)
                }

                override fun onUpdateError(errorID: Int) {
                    // Error IDs 2 and 4 reset the machine data and run the whole update again; 1,
                    // 3 and 153 end in failure; other IDs have no branch.
                    if (errorID == 1) {
                        showError("文件太大，请重新选择")
                    } else if (errorID == 2) {
                        otaUpdater!!.resetMachineData()
                        startUpdate()
                    } else if (errorID == 3) {
                        showError("固件版本号必须为四位,请重新选择固件")
                    } else if (errorID == 4) {
                        otaUpdater!!.resetMachineData()
                        startUpdate()
                    } else if (errorID == 153) {
                        showError("升级失败: 未知错误")
                    }
                }

                override fun onUpdateProgress(currtentProgress: Int, maxProgress: Int, partID: Int) {
                    // Multiplies before dividing to keep integer precision: 50 of 200 gives 50 *
                    // 1000 / 200 = 250.
                    findViewById<ProgressBar>(R.id.progressBar).progress =
                            (currtentProgress * findViewById<ProgressBar>(R.id.progressBar).max) / maxProgress
                }
            })
            build.partConfig(partConfig)
            val update = build.build()
            newVersion = update.fileVersion
            moduleNum = update.moduleNum
            loadDialog?.dismiss()
            // Example: plan "A" with module "A" passes, and module "普通分区" passes with any plan;
            // any other mismatch throws, and the catch below shows it as a failure.
            if (moduleNum != plan && moduleNum != "普通分区") {
                throw IllegalArgumentException("不能使用不同方案的固件进行升级！")
            }
            //开始升级
            if (newVersion == currentVersion) {
                // When the versions are the same, nothing is sent, and OK leaves the screen.
                DefaultAlertDialog(this)
                        .setCancelable(false)
                        .setMessage(R.string.current_version_new)
                        .setPositiveButton(android.R.string.ok) {
                            upgrading = false
                            onBackPressed()
                        }
                        .show()
                return
            }
            otaUpdater!!.startUpdate(update)
            // upgrading is set only after the updater has accepted the update.
            upgrading = true
        } catch (e: Exception) {
            showError(e.message)
        }
    }
}
