/*
 * Shows one firmware update and hands the upgrade to the presenter. onCreate reads the intent
 * extras and stops at a failed result when the version cell or part type cannot be read. Otherwise
 * it fills in the current and target versions and the release notes, and wires the confirm button.
 * The presenter then drives the update by calling the View methods here. They switch one
 * non-cancelable load dialog between preparing, DFU-wait and finishing texts, and scale the
 * progress bar. They end with a result dialog whose button goes to HomeNavigateListener. The back
 * key is refused while the presenter reports an update in progress.
 */
package com.telnevia.gimbal.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.textview.RoundTextView
import com.alibaba.fastjson.JSON
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.FirmwareUpdateContract
import com.telnevia.gimbal.model.FirmwareUpdateLogModel
import com.telnevia.gimbal.presenter.FirmwareUpdatePresenter
import com.telnevia.gimbal.ui.dialog.ConfigureNetworkDialog
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import java.util.Locale

/**
 * 固件升级: extras "info" (the FileVerInfo.Cell as JSON), "version_name" (the version on the device),
 * "type" (Firmware.Type.value), "path" (the downloaded file; without it the device fetches the cell's
 * address itself) and "device" (a gimbal in OTA mode).
 */
class FirmwareUpdateActivity :
    TitleBarInitMvpActivity<FirmwareUpdateContract.View, FirmwareUpdateContract.Presenter>(),
    FirmwareUpdateContract.View {
    /**
     * One dialog serves every waiting state, so each show call replaces the text of the previous
     * one, and any dismiss clears whichever state is showing.
     */
    private lateinit var loadDialog: LoadDialog
    private lateinit var progressBar: ProgressBar

    override fun createPresenter(): FirmwareUpdateContract.Presenter = FirmwareUpdatePresenter(this, FirmwareUpdateLogModel())

    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_update)
        styleTitleBar(findViewById<SimpleTitleBar>(R.id.titleBar))
        loadDialog = LoadDialog(this)
        loadDialog.setCancelable(false)
        progressBar = findViewById(R.id.progressBar)
        // the progress is shown in thousandths
        progressBar.max = 1000
        // The device goes to the presenter first, so it is set even when the later checks end the
        // screen with a failed result.
        intent.getParcelableExtra<BleDevice>("device")?.let { presenter.setDevice(it) }
        // Any exception while parsing the "info" extra becomes null, which sends the screen down
        // the failure path below instead of crashing.
        val cell = try {
            JSON.parseObject(intent.getStringExtra("info"), FileVerInfo.Cell::class.java)
        } catch (e: Exception) {
            null
        }
        // When the extra is absent, -1 is parsed, and the screen fails whenever parseType returns
        // null.
        val type = Firmware.parseType(intent.getIntExtra("type", -1))
        // This check comes after loadDialog and progressBar are assigned, because showUpdateResult
        // uses both of them.
        if (cell == null || type == null) {
            showUpdateResult(false)
            return
        }
        // A missing or empty version name is shown as the unknown string.
        val currentVer = intent.getStringExtra("version_name").takeUnless { it.isNullOrEmpty() } ?: getString(R.string.unknown)
        findViewById<TextView>(R.id.tvCurrent).text = getString(R.string.upgrade_current_version) + currentVer
        findViewById<TextView>(R.id.tvNew).text = getString(R.string.upgrade_target_version) + cell.version
        // Only the language code is compared, so every Chinese locale gets descCh and all other
        // languages get descEn.
        findViewById<TextView>(R.id.tvUpdateContent).text =
            if (Locale.CHINESE.language == Locale.getDefault().language) cell.descCh else cell.descEn
        val btnUpgrade = findViewById<RoundTextView>(R.id.btnUpgrade)
        // The upgrade button follows the checkbox. Its state before the first check comes from the
        // layout.
        findViewById<CheckBox>(R.id.chkGotIt).setOnCheckedChangeListener { _, isChecked ->
            btnUpgrade.isEnabled = isChecked
        }
        val path = intent.getStringExtra("path")
        // An empty or missing path selects URL mode, and an empty string is then passed as the
        // path. For example, path "/x/fw.bin" selects file mode.
        val mode = if (path.isNullOrEmpty()) FirmwareUpdateContract.MODE_SEND_URL else FirmwareUpdateContract.MODE_SEND_FILE
        btnUpgrade.setOnClickListener(ConfirmUpgradeListener(this, type, mode, path ?: "", cell))
    }

    /**
     * Leaving during an update is refused with a toast. Otherwise the back key behaves normally.
     */
    override fun onBackPressed() {
        if (presenter.isUpdating()) {
            ToastUtils.showShort(R.string.updateing)
        } else {
            super.onBackPressed()
        }
    }

    private fun showLoad(text: Int) {
        loadDialog.setText(text)
        loadDialog.show()
    }

    override fun showWaitingPowerOn() = showLoad(R.string.upgrade_preparing)

    override fun dismissWaitingPowerOn() = loadDialog.dismiss()

    override fun updateProgress(progress: Int, total: Int) {
        // The multiplication is done in Long so that large byte counts do not overflow Int. For
        // example, 512 of 2048 gives 250, shown as 25.0%. total must be positive, because a zero
        // divisor throws ArithmeticException.
        progressBar.progress = (progress * 1000L / total).toInt()
    }

    override fun onPreparing() = showLoad(R.string.upgrade_preparing)

    override fun showWaitingForDfuMode() = showLoad(R.string.upgrade_waiting_dfu_mode)

    override fun hideWaitingForDfuMode() = loadDialog.dismiss()

    override fun onFinishing() = showLoad(R.string.updateing)

    override fun showUpdateResult(result: Boolean) {
        loadDialog.dismiss()
        // Success fills the bar to 1000. A failure leaves the bar where the last update put it.
        if (result) progressBar.progress = progressBar.max
        showMsgDialog(
            this,
            getString(if (result) R.string.upgrade_success else R.string.upgrade_fail),
            getString(android.R.string.ok),
            HomeNavigateListener
        )
    }

    override fun showWifiConnectTimeout() {
        loadDialog.dismiss()
        showMsgDialog(this, R.string.wifi_cnt_timeout, android.R.string.ok, null)
    }

    override fun showForceUpdatePrompt() {
        loadDialog.dismiss()
        // This prompt cannot be cancelled, so the only way out is its OK button, handled by
        // ForceUpdateClickListener.
        DefaultAlertDialog(this).setMessage(R.string.upgrade_fail)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, ForceUpdateClickListener(this))
            .show()
    }

    /**
     * The View's cancel is forwarded to the presenter.
     */
    override fun cancel() {
        presenter.cancel()
    }

    override fun showConfigNetwork() {
        ConfigureNetworkDialog(this).show()
    }

    override fun showLoading() {
        // The text is cleared so that a previous waiting message does not show during a plain
        // load.
        loadDialog.setText("")
        loadDialog.show()
    }

    override fun hideLoading() {
        loadDialog.dismiss()
    }
}
