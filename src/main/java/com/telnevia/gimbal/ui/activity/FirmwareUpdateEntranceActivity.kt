/*
 * Lists the gimbal's firmware parts and starts an update for the row that is tapped. The presenter
 * supplies the parts through onDataSetChange, which adds general and enhanced edition rows after a
 * keyboard when the device has several revisions. A tap calls prepare with the part type and a
 * flag for the enhanced edition. While the presenter reads versions and downloads firmware, it
 * drives the shared load dialog. It then calls one of the jump methods, which open
 * FirmwareUpdateActivity or ActionsOtaActivity with the cell as JSON, the version name and the
 * path. The type and this screen's own "device" extra are added when present. A disconnect closes
 * the screen.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import com.alibaba.fastjson.JSON
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.R
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.FirmwareUpdateEntranceContract
import com.telnevia.gimbal.presenter.FirmwareUpdateEntrancePresenter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * 固件升级入口: the firmware parts of the gimbal with their versions. Extra "type" (Firmware.Type.value)
 * prepares that part at once, for the gimbal in "device" when one is given.
 */
class FirmwareUpdateEntranceActivity :
    TitleBarInitMvpActivity<FirmwareUpdateEntranceContract.View, FirmwareUpdateEntranceContract.Presenter>(),
    FirmwareUpdateEntranceContract.View {

    /**
     * One row: a firmware part, or (isNew) a title row choosing the general or enhanced edition of it.
     */
    class EntranceItem(val type: Firmware.Type, val isNew: Boolean = false, val title: String = "")

    /**
     * This exposes the presenter publicly under another name. onDataSetChange reads the device
     * through it.
     */
    val helper: FirmwareUpdateEntranceContract.Presenter
        get() = presenter

    private lateinit var adapter: EntranceListAdapter
    private lateinit var loadDialog: LoadDialog
    /**
     * This is null when the intent carries no "device". It is forwarded unchanged to whichever
     * update screen is opened.
     */
    private var device: BleDevice? = null

    override fun createPresenter(): FirmwareUpdateEntranceContract.Presenter = FirmwareUpdateEntrancePresenter(this)

    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_update_entrance)
        styleTitleBar(findViewById<SimpleTitleBar>(R.id.titleBar))
        loadDialog = LoadDialog(this)
        loadDialog.setCancelable(false)
        adapter = EntranceListAdapter(this, this)
        val listView = findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        // The enhanced flag is true only for the edition row whose title equals the
        // enhanced-edition string. Part rows and the general-edition row pass false. The
        // comparison uses the localized text.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = adapter.getItem(position)
            presenter.prepare(item.type, item.isNew && item.title == getString(R.string.enhanced_edition))
        }
        device = intent.getParcelableExtra("device")
        // Automatic preparation happens only when "type" is present and parses to a part.
        // Otherwise the screen just lists the parts.
        if (intent.hasExtra("type")) {
            Firmware.parseType(intent.getIntExtra("type", -1))?.let { presenter.setAutoUpdate(device, it) }
        }
    }

    /**
     * Without a connection, nothing on this screen can proceed, so it closes after the toast.
     */
    override fun onGimbalDisconnected() {
        ToastUtils.showShort(R.string.msg_bt_disconnected)
        finish()
    }

    override fun showDownloadingFirmware() {
        loadDialog.setText(R.string.downloading_firmware)
        loadDialog.show()
    }

    override fun updateDownloadProgress(progress: Int) {
        // For example, progress 40 shows the downloading text followed by " 40%".
        loadDialog.setText("${getString(R.string.downloading_firmware)} $progress%")
    }

    override fun showDownloadFailed() {
        // The dialog cannot be dismissed, so the presenter always hears either cancelPreparing
        // (no) or redownload (yes).
        DefaultAlertDialog(this).setMessage(R.string.firmware_download_failed)
            .setNegativeButton(R.string.no) { presenter.cancelPreparing() }
            .setPositiveButton(R.string.yes) { presenter.redownload() }
            .setCancelable(false)
            .show()
    }

    /**
     * "path" is put even when it is null. "type" and "device" are added only when known, so the
     * target sees them as absent otherwise. FirmwareUpdateActivity then reads type as -1 and
     * fails.
     */
    private fun jump(target: Class<*>, info: FileVerInfo.Cell, versionName: String, type: Firmware.Type?, path: String?) {
        val intent = Intent(this, target)
            .putExtra("info", JSON.toJSONString(info))
            .putExtra("version_name", versionName)
            .putExtra("path", path)
        type?.let { intent.putExtra("type", it.value) }
        device?.let { intent.putExtra("device", it) }
        startActivity(intent)
    }

    override fun jumpToSendFileUpdate(info: FileVerInfo.Cell, versionName: String, type: Firmware.Type, path: String) {
        jump(FirmwareUpdateActivity::class.java, info, versionName, type, path)
    }

    override fun jumpToSendUrlUpdate(info: FileVerInfo.Cell, versionName: String, type: Firmware.Type) {
        jump(FirmwareUpdateActivity::class.java, info, versionName, type, null)
    }

    /**
     * The Actions OTA screen is given no type, only the cell, the version and the file path.
     */
    override fun jumpToActionsBleOtaUpdate(info: FileVerInfo.Cell, versionName: String, path: String) {
        jump(ActionsOtaActivity::class.java, info, versionName, null, path)
    }

    override fun showReadingFirmwareVersion() {
        loadDialog.setText(R.string.upgrade_preparing)
        loadDialog.show()
    }

    override fun showNewestPrompt() {
        showMsgDialog(this, R.string.current_version_new, android.R.string.ok, null)
    }

    /**
     * The rows are rebuilt from scratch on each call. For example, [A, KEYBOARD] on a
     * multi-revision device gives four rows: A, KEYBOARD, KEYBOARD general and KEYBOARD enhanced.
     */
    override fun onDataSetChange(items: List<Firmware.Type>) {
        val rows = ArrayList<EntranceItem>()
        items.forEach {
            rows.add(EntranceItem(it))
            // a keyboard with several hardware revisions is updated as the general or the enhanced edition
            if (it == Firmware.Type.KEYBOARD && UpdateLogExporter.isMultiRevision(helper.device)) {
                rows.add(EntranceItem(it, true, getString(R.string.general_edition)))
                rows.add(EntranceItem(it, true, getString(R.string.enhanced_edition)))
            }
        }
        adapter.refresh(rows)
    }

    /**
     * The text is cleared so that a download or version message does not linger during a plain
     * load.
     */
    override fun showLoading() {
        loadDialog.setText("")
        loadDialog.show()
    }

    override fun hideLoading() {
        loadDialog.dismiss()
    }
}
