/*
 * Runs one firmware update of a BLE gimbal and records it. start resolves the device and builds a
 * Firmware from a file path or a download URL. It then gets an Updater from the library factory
 * and attaches a callback chosen by the device's update mode. That callback drives the view and,
 * on cancel, fail or success, saves an UpdateResult through the model. While the updater reports
 * it is updating, an observer logs BLE values as hex under the startTime key. onDestroy cancels
 * and releases the updater, unregisters both observers and, once an update has started, finishes
 * the other activities.
 */
package com.telnevia.gimbal.presenter

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.util.StringUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.FirmwareUpdateContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.ota.OtaModeRequiredCallback
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.ota.SendFileUpdater
import com.telnevia.lib.gimbal.ota.SendUrlUpdater
import com.telnevia.lib.gimbal.ota.Updater
import com.telnevia.router.app.IAppModule
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import java.util.UUID

class FirmwareUpdatePresenter(
    view: FirmwareUpdateContract.View,
    model: FirmwareUpdateContract.Model
) : BasePresenter<FirmwareUpdateContract.View, FirmwareUpdateContract.Model>(view, model),
    FirmwareUpdateContract.Presenter {

    /**
     * Captured once when the presenter is built; buildUpdateResult reads its version info from
     * here, not from the per-device cache that start queries.
     */
    private val cache: Cache? = getCache()
    private var device: BleDevice? = null

    private var firmwareType = Firmware.Type.GIMBAL

    /**
     * Set only after updater.start() returns. It stamps the result record and keys every saved
     * log, and onDestroy treats a value above zero as a started update.
     */
    private var startTime: Long = 0

    /**
     * Keyboard firmware version read in start, or -1 when the cache has none; onFail passes it to
     * the isG6PlusRestricted check.
     */
    private var keyboardVersionCode = -1

    /**
     * Kept so cancel, isUpdating, the BLE observer and onDestroy can reach the updater made in
     * start; it stays null until the factory returns one.
     */
    private var updater: Updater? = null

    override fun setDevice(device: BleDevice) {
        this.device = device
    }

    /**
     * The base presenter's device wins; the one given to setDevice is only the fallback.
     */
    override fun getDevice(): BleDevice? {
        return super.getDevice() ?: device
    }

    override fun start(
        context: Context,
        type: Firmware.Type,
        mode: Int,
        path: String?,
        downloadUrl: String?
    ) {
        firmwareType = type
        val device = getDevice() ?: run {
            view?.showUpdateResult(false)
            return
        }
        // Registered before the remaining checks, so after an early failure it stays registered
        // until onDestroy removes it.
        Gimbal.getInstance().registerObserver(eventObserver)
        keyboardVersionCode =
            Gimbal.getInstance().getCache(device).getFirmwareVersion(Firmware.Type.KEYBOARD)?.versionCode() ?: -1
        // Mode 0 takes the local path and mode 1 the download URL; any other mode ends with a
        // failed result shown.
        val firmware = when (mode) {
            0 -> Firmware(type, Uri.parse(path))
            1 -> Firmware(type, Uri.parse(downloadUrl))
            else -> null
        } ?: run {
            view?.showUpdateResult(false)
            return
        }
        // apply stores the factory's result in the field before the null check, so a null result
        // leaves the field null and the view shows a failure.
        val updater = Gimbal.getInstance().updaterFactory.getUpdater(context, device, firmware).apply {
            this@FirmwareUpdatePresenter.updater = this
        } ?: run {
            view?.showUpdateResult(false)
            return
        }
        updater.enableLog()

        val upgradeMode = device.properties.firmwareProperty.getUpdateMode(type)
        // The device's update mode picks the callback. Modes 4 and 5 get WiFi URL handling, 6 gets
        // OTA-mode handling, and 0, 2, 3 and 7 get the base callback. Any other value fails before
        // the updater starts. Mode 5, for example, shows loading and registers this presenter on
        // EventBus so onActionReceived can cancel the view.
        val callback: UpdaterCallback = when (upgradeMode) {
            5, 4 -> {
                view?.showLoading()
                EventBus.getDefault().register(this)
                WifiUrlCallback(device, upgradeMode, updater)
            }

            3, 2, 0, 7 -> {
                UpdaterCallback(device, upgradeMode, updater)
            }

            6 -> {
                OtaModeCallback(device, upgradeMode, updater)
            }

            else -> {
                view?.showUpdateResult(false)
                return
            }
        }
        // The callback is attached before start so the updater's first events reach it.
        updater.setCallback(callback)
        updater.start()
        startTime = System.currentTimeMillis()
    }

    /**
     * Builds and saves one result record from app and phone info, the cached firmware versions,
     * the mode name and the elapsed time. For file-sending updaters it also adds the
     * retransmission count. It hides the loading view first.
     */
    private fun buildUpdateResult(device: BleDevice, upgradeMode: String, result: String, resendCount: String?) {
        view?.hideLoading()
        val updateResult = UpdateResult(startTime)
        val infos = mutableMapOf<String, String>()
        infos["app"] = "GimbalApp V${AppHolder.getInstance().packageInfo?.versionName}"
        infos["phone"] = "${Build.BRAND} ${Build.MODEL}"
        updateResult.gimbal = device.properties.model
        updateResult.deviceAddr = device.address
        cache?.getFirmwareVersion(Firmware.Type.GIMBAL)?.let {
            infos["gimbalVer"] = it.versionName()
        }
        cache?.getFirmwareVersion(Firmware.Type.KEYBOARD)?.let {
            val name = when (cache.keyboardFirmwareType) {
                Firmware.Type.SONY -> " 索尼"
                Firmware.Type.PANASONIC -> " 松下"
                Firmware.Type.CANON -> " 佳能"
                else -> ""
            }
            infos["keyboardVer"] = "${it.versionName()}$name"
        }
        cache?.getFirmwareVersion(Firmware.Type.BLUETOOTH)?.let {
            infos["btVer"] = it.versionName()
        }
        cache?.getFirmwareVersion(Firmware.Type.ICON_LIBRARY)?.let {
            infos["iconLibVer"] = it.versionName()
        }
        cache?.getFirmwareVersion(Firmware.Type.USB_HUB)?.let {
            infos["usbhubVer"] = it.versionName()
        }
        infos["firmwareType"] = firmwareType.descriptionCn
        infos["upgradeMode"] = upgradeMode
        // Elapsed time is truncated to whole seconds: 125,400 ms after startTime gives 125 for
        // formatHms.
        infos["timeConsuming"] = AppUtils.formatHms(
            ((System.currentTimeMillis() - startTime) / 1000).toInt()
        )
        resendCount?.let {
            infos["resendCount"] = it
        }
        // The outcome code comes from the fixed text the callbacks pass. The success text maps to
        // 0, the cancel text to 1, and anything else, including the fail text, to 2.
        updateResult.result = if (result.contains("成功")) {
            0
        } else if (result.contains("取消")) {
            1
        } else {
            2
        }
        updateResult.infos = infos
        updateResult.firmwareType = firmwareType.value
        model!!.saveResult(updateResult)
    }

    /**
     * Only states 1, 2 and 3 produce a log line, saved with state code 3 for connecting and
     * connected and 5 for disconnected; other states write nothing.
     */
    private fun notifyConnectionState(state: Int) {
        val result = when (state) {
            1 -> "连接中..." to 3
            2 -> "连接成功" to 3
            3 -> "连接断开" to 5
            else -> "" to 3
        }
        if (result.first.isNotEmpty()) {
            model!!.saveCustomLog(startTime, result.second, result.first)
        }
    }

    /**
     * Library observer for raw BLE traffic, registered in start and removed in onDestroy. Values
     * are logged only while the updater is updating: received ones under 2, written ones under 1.
     */
    private val eventObserver = object : EventObserver {

        @Observe
        override fun onCharacteristicChanged(
            device: Device,
            service: UUID,
            characteristic: UUID,
            value: ByteArray,
        ) {
            if (updater?.isUpdating == true) {
                model.saveOriginLog(startTime, 2, StringUtils.toHex(value))
            }
        }

        @Observe
        override fun onCharacteristicWrite(request: Request, value: ByteArray) {
            if (updater?.isUpdating == true) {
                model.saveOriginLog(startTime, 1, StringUtils.toHex(value))
            }
        }

    }

    /**
     * Exports logs from startTime into the logs directory. When the export yields null the
     * callback runs at once; otherwise it runs after the model uploads the exported file.
     */
    override fun uploadLog(callback: () -> Unit) {
        UpdateLogExporter.exportLogs(startTime, BaseApplication.getInstance().directoryManager.logsDir) {
            if (it == null) {
                callback()
            } else {
                model!!.upload(it, callback)
            }
        }
    }

    // 中文系统显示中文品牌名，其他语言显示英文品牌名
    private fun getKeyboardFirmwareTypeName(type: Firmware.Type): String {
        // Any type other than SONY or PANASONIC falls through to the Canon name, so callers filter
        // to the three camera types first.
        return when (type) {
            Firmware.Type.SONY ->
                if (Locale.CHINESE.language == Locale.getDefault().language) "[索尼]" else "[SONY]"
            Firmware.Type.PANASONIC ->
                if (Locale.CHINESE.language == Locale.getDefault().language) "[松下]" else "[Panasonic]"
            else ->
                if (Locale.CHINESE.language == Locale.getDefault().language) "[佳能]" else "[Canon]"
        }
    }

    /**
     * The device is only checked for presence; the returned name depends solely on the type passed
     * in.
     */
    override fun getTargetKeyboardFirmwareTypeName(type: Firmware.Type): String {
        getDevice() ?: return ""
        // 不是相机品牌固件类型，返回空
        if (type != Firmware.Type.SONY && type != Firmware.Type.CANON && type != Firmware.Type.PANASONIC) return ""
        return getKeyboardFirmwareTypeName(type)
    }

    override fun getCurrentKeyboardFirmwareTypeName(type: Firmware.Type): String {
        val device = getDevice() ?: return ""
        if (type != Firmware.Type.SONY && type != Firmware.Type.CANON && type != Firmware.Type.PANASONIC) return ""
        val deviceCache = Gimbal.getInstance().getCache(device)
        // The name comes from the brand in the device cache, not from the type argument, which
        // only gates the check.
        if (deviceCache.keyboardFirmwareType != null) {
            return getKeyboardFirmwareTypeName(deviceCache.keyboardFirmwareType!!)
        }
        return ""
    }

    override fun isUpdating(): Boolean {
        return updater?.isUpdating == true
    }

    override fun cancel() {
        updater?.cancel()
    }

    /**
     * Teardown order: cancel a running update, release the updater, drop it from the module
     * registry, then unregister the BLE observer and, if registered, EventBus.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        if (updater?.isUpdating == true) {
            updater?.cancel()
        }
        updater?.release()
        updater?.let {
            GimbalModule.getInstance().removeUpdater(it)
        }
        Gimbal.getInstance().unregisterObserver(eventObserver)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Runs only after start reached the updater's start. It then finishes every activity
        // except the home one named by the routed app module, and skips this when no module is
        // found.
        if (startTime > 0) {
            val module = ARouter.getInstance()
                .build("/app/module")
                .navigation() as? IAppModule
            if (module != null) {
                AppHolder.getInstance().finishAllWithout(module.getHomeActivityClassName())
            }
        }
    }

    /**
     * Posted string actions arrive on the main thread; only the WiFi-cancel action is handled, and
     * only while registered, which start does for modes 4 and 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionReceived(action: String) {
        if (action == "com.telnevia.gimbal.CANCEL_CONNECT_CAMERA_WIFI") {
            view?.cancel()
        }
    }

    /**
     * Base updater callback that turns each outcome into a saved result and a view update;
     * subclasses add the extra hooks some updaters call.
     */
    private open inner class UpdaterCallback(
        val device: BleDevice,
        private val mode: Int,
        val updater: Updater,
    ) : Updater.Callback {

        /**
         * Readable mode name for the result record; values not listed here get the unknown text.
         */
        private val modeName = when (mode) {
            Updater.MODE_BLE_OTA_ELET -> "ELET OTA"
            Updater.MODE_BLE_OTA_ACTIONS -> "ACTIONS OTA"
            Updater.MODE_SEND_FILE_G6, Updater.MODE_SEND_FILE_AK -> "FY BLE"
            Updater.MODE_SEND_URL_WG2X, Updater.MODE_SEND_URL_AK -> "FY WiFi"
            Updater.MODE_BLE_OTA_DFU -> "DFU OTA"
            else -> "未知"
        }

        override fun onCancel() {
            buildUpdateResult(
                device,
                modeName,
                "升级取消",
                if (updater is SendFileUpdater) updater.retransmissionCount.toString() else null
            )
        }

        override fun onConnectionStateChange(state: Int) {
            notifyConnectionState(state)
        }

        override fun onFail(msg: String) {
            buildUpdateResult(
                device,
                modeName,
                "升级失败",
                if (updater is SendFileUpdater) updater.retransmissionCount.toString() else null
            )
            // After the failure is saved, a device that isG6PlusRestricted flags gets the forced
            // update prompt instead of the plain failure result.
            if (UpdateLogExporter.isG6PlusRestricted(device.properties, keyboardVersionCode)) {
                view?.showForceUpdatePrompt()
            } else {
                view?.showUpdateResult(false)
            }
        }

        override fun onFinishing() {
            view?.onFinishing()
        }

        override fun onLog(state: Int, log: String) {
            model!!.saveCustomLog(startTime, state, log)
        }

        /**
         * Progress with a total of zero or less is not passed to the view.
         */
        override fun onProgress(current: Int, total: Int) {
            if (total > 0) {
                view?.updateProgress(current, total)
            }
        }

        /**
         * The updater joins the module registry only once it actually starts, and any waiting
         * dialogs close; onDestroy removes it again.
         */
        override fun onStart() {
            GimbalModule.getInstance().addUpdater(updater)
            view?.hideWaitingForDfuMode()
            view?.dismissWaitingPowerOn()
            // Mode 6 is the one start gives OtaModeCallback, and only that path shows the
            // preparing state.
            if (mode == 6) {
                view?.onPreparing()
            }
        }

        override fun onSuccess() {
            buildUpdateResult(
                device,
                modeName,
                "升级成功",
                if (updater is SendFileUpdater) updater.retransmissionCount.toString() else null
            )
            view?.showUpdateResult(true)
        }

    }

    /**
     * Used for mode 6. When the updater needs the device in OTA mode, the view shows a waiting
     * prompt, which onStart hides again.
     */
    private inner class OtaModeCallback(
        device: BleDevice,
        mode: Int,
        updater: Updater
    ) : UpdaterCallback(device, mode, updater), OtaModeRequiredCallback {
        override fun onOtaModeRequired() {
            view?.showWaitingForDfuMode()
        }

    }

    /**
     * Used for modes 4 and 5. It asks the user to configure WiFi when the updater requires it and
     * reports a WiFi connection timeout.
     */
    private inner class WifiUrlCallback(
        device: BleDevice,
        mode: Int,
        updater: Updater
    ) : UpdaterCallback(device, mode, updater), SendUrlUpdater.Callback {

        override fun onConfigureWifiRequired() {
            view?.hideLoading()
            view?.showConfigNetwork()
        }

        override fun onWifiConnectTimeout() {
            view?.showWifiConnectTimeout()
        }

    }

}
