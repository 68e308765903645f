/*
 * Runs the firmware update entry screen for a connected gimbal: it lists the firmware types the
 * device can update, reads the installed version of the chosen type, rejects some model and
 * version combinations, and asks a FirmwareVersionOperator to check the server and download.
 * Control goes from prepare to a version request, then checkUpdateNeeded, then
 * checkOperatorAllowance, and the operator answers through the inner UpdateCallback, which either
 * downloads or hands the file or server entry to the view. The operator, chosen cell, versionName
 * and the wg2XSupportGetVersion flag are shared across these steps and overwritten by each new
 * prepare call. A pending auto update stored by setAutoUpdate starts only when onAttach runs.
 */
package com.telnevia.gimbal.presenter

import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.FirmwareUpdateEntranceContract
import com.telnevia.gimbal.model.FirmwareVersionOperator
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import java.io.File
import java.util.Locale

class FirmwareUpdateEntrancePresenter(view: FirmwareUpdateEntranceContract.View) : BasePresenter<FirmwareUpdateEntranceContract.View, IModel>(view, null), TagProvider, FirmwareUpdateEntranceContract.Presenter {
    private var versionOperator: FirmwareVersionOperator? = null
    /**
     * Server entry chosen by the latest version check (the first element the operator returned);
     * redownload and both jump paths read it, and it stays null until a check returns at least one
     * entry.
     */
    private var cell: FileVerInfo.Cell? = null
    /**
     * Installed version name of the type being updated, filled by checkUpdateNeeded and passed to
     * the view on every jump; it is empty when the cache holds no version.
     */
    private var versionName = ""
    /**
     * True only between onStart and onStop, so a disconnect is reported to the view only while the
     * screen is started.
     */
    private var isOpened = false
    /**
     * Set in prepare only after the model filters pass, and cleared by finishWithNewest and
     * cancelPreparing; while it is true, onAttach does not start a pending auto update.
     */
    private var preparing = false
    /**
     * Despite its name, this flag is set for several models in prepare and reset to false at the
     * start of each prepare. When true, doDownloadAction skips the download and jumps to the
     * send-URL update. In checkUpdateNeeded it also decides whether WG2X gimbal updates and G6
     * Plus or WG2X Bluetooth updates may go on.
     */
    private var wg2XSupportGetVersion = false

    /**
     * Type stored by setAutoUpdate; onAttach consumes it once and then clears it.
     */
    private var pendingAutoUpdateType: Firmware.Type? = null
    /**
     * Kept after the type is consumed, so getDevice can keep falling back to it.
     */
    private var pendingAutoUpdateDevice: BleDevice? = null

    /**
     * Registered in onAttach and unregistered in onDetach; callbacks arrive on the main thread.
     */
    private val eventObserver = object : EventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectionStateChanged(device: Device) {
            if (device.isDisconnected && isOpened) {
                this@FirmwareUpdateEntrancePresenter.view?.onGimbalDisconnected()
            }
        }
    }

    /**
     * Prefers the base presenter's device and falls back to the device given to setAutoUpdate, so
     * prepare and loadSupportedFirmware can run when the base has no device.
     */
    override fun getDevice(): BleDevice? =
        if (super<FirmwareUpdateEntranceContract.Presenter>.getDevice() == null) pendingAutoUpdateDevice else super<FirmwareUpdateEntranceContract.Presenter>.getDevice()

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        isOpened = true
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        isOpened = false
    }

    /**
     * The observer is registered before the list loads, and the pending auto update starts after
     * it, with the interface's one-argument prepare form.
     */
    override fun onAttach() {
        Gimbal.instance.registerObserver(eventObserver)
        loadSupportedFirmware()
        if (pendingAutoUpdateType != null && !preparing) {
            prepare(pendingAutoUpdateType!!)
            pendingAutoUpdateType = null
        }
    }

    /**
     * Releases the current operator; a later prepare creates a new one.
     */
    override fun onDetach() {
        Gimbal.instance.unregisterObserver(eventObserver)
        versionOperator?.release()
    }

    /**
     * Clearing preparing lets the next onAttach start a pending auto update again.
     */
    override fun cancelPreparing() {
        preparing = false
        versionOperator?.reset()
    }

    /**
     * Model gates that end with the newest prompt run before preparing is set. Passing gates
     * creates a fresh operator for this type, reads the installed version to set
     * wg2XSupportGetVersion, then continues in checkUpdateNeeded.
     */
    override fun prepare(type: Firmware.Type, customizedKeyboard: Boolean) {
        device?.let {
            val cache = Gimbal.instance.getCache(it)
            val firmwareVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)
            val bluetoothFirmwareVersion = cache.getFirmwareVersion(Firmware.Type.BLUETOOTH)
            val keyboardFirmwareVersion = cache.getFirmwareVersion(Firmware.Type.KEYBOARD)
            val model = it.properties.model
            // Dual-chip updates need a known gimbal version: AK2000S needs at least 2000 and G6Max
            // at least 1006, so for example an AK2000S at 1999 gets the newest prompt.
            if (type == Firmware.Type.DUAL_CHIP_GIMBAL) {
                if (model == "AK2000S") {
                    if (firmwareVersion == null || firmwareVersion.versionCode() < 2000) {
                        finishWithNewest()
                        return
                    }
                }else if (model == "G6Max") {
                    if (firmwareVersion == null || firmwareVersion.versionCode() < 1006) {
                        finishWithNewest()
                        return
                    }
                }
            }

            // For Vimble2A this applies to every type: a missing gimbal, Bluetooth or keyboard
            // version, or any of them equal to 100, stops the update.
            if (model == "Vimble2A") {
                if (firmwareVersion == null || bluetoothFirmwareVersion == null || keyboardFirmwareVersion == null || firmwareVersion.versionCode() == 100 || bluetoothFirmwareVersion.versionCode() == 100 || keyboardFirmwareVersion.versionCode() == 100) {
                    finishWithNewest()
                    return
                }
            }

            // A missing version leaves the code at -1, which is outside 1..1048 and lets the
            // update go on; 1048 stops and 1049 goes on.
            if (type == Firmware.Type.GIMBAL && model == "PocketV") {
                val version = cache.getFirmwareVersion(type)
                var versionCode = -1
                if (version != null) {
                    versionCode = version.versionCode()
                }
                if (versionCode in 1..1048) {
                    finishWithNewest()
                    return
                }
            }
            preparing = true
            // 获取要更新的文件在文件服务器上的类型
            val modelCode = getUpdateModelCode(it, type, customizedKeyboard)
            // Each prepare replaces the operator, and its callback is bound to this device and
            // type.
            versionOperator = FirmwareVersionOperator(modelCode, UpdateCallback(it, type))
            view?.showReadingFirmwareVersion()
            // Cleared first so a flag from an earlier prepare cannot leak into this check.
            wg2XSupportGetVersion = false
            val requesterProvider = Gimbal.instance.getRequesterProvider(it)
            // For a WG2X gimbal, only whether the request for parameter 35 succeeds sets the flag;
            // the response content is not read, and both paths go on to checkUpdateNeeded.
            if (type === Firmware.Type.GIMBAL && "WG2X" == model) {
                requesterProvider.generalRequestBuilder.apply {
                    addRequest(GetRequest(35))
                    setCallback(object : GeneralParamsRequesterBuilder.Callback {
                        override fun onFail(responses: MutableList<ResponseEvent>?) {
                            wg2XSupportGetVersion = false
                            checkUpdateNeeded(it, type, customizedKeyboard)
                        }

                        override fun onSuccess(responses: MutableList<ResponseEvent>) {
                            wg2XSupportGetVersion = true
                            checkUpdateNeeded(it, type, customizedKeyboard)
                        }
                    })
                }.buildAndExecGet()
            } else {
                // The returned version is not used here, because checkUpdateNeeded reads versions
                // from the cache. On success with protocol type 2, the flag is true only for
                // update mode 5. Otherwise it is true for G6 Plus or WG2X Bluetooth updates and
                // for WG2X gimbal updates, so a WG2X Bluetooth update on another protocol yields
                // true.
                val requester =
                    Gimbal.instance.extensionRequesterFactory.getFirmwareVersionRequester(it, type)
                requester.get(false, object : OnGetCallback<FirmwareVersion> {
                    override fun onSuccess(params: FirmwareVersion) {
                        wg2XSupportGetVersion = if (it.properties.protocolType == 2) {
                            it.properties.firmwareProperty.getUpdateMode(type) == 5
                        } else if (type === Firmware.Type.BLUETOOTH) {
                            model == "G6 Plus" || model == "WG2X"
                        } else if (type === Firmware.Type.DUAL_CHIP_GIMBAL || type === Firmware.Type.GIMBAL) {
                            model == "WG2X"
                        } else {
                            false
                        }
                        checkUpdateNeeded(it, type, customizedKeyboard)
                    }

                    // On failure, the device's update mode for this type decides the flag whatever
                    // the protocol: mode 5 or 4 sets it true.
                    override fun onFail(msg: String) {
                        Logger.e(logTag(), msg)
                        val updateMode = it.properties.firmwareProperty.getUpdateMode(type)
                        wg2XSupportGetVersion = (updateMode == 5 || updateMode == 4)
                        checkUpdateNeeded(it, type, customizedKeyboard)
                    }
                })
            }
        }
    }

    /**
     * Does nothing until a version check has chosen a cell; otherwise it downloads the same entry
     * again.
     */
    override fun redownload() {
        if (cell != null) {
            view?.showDownloadingFirmware()
            versionOperator?.download(cell!!)
        }
    }

    override fun getDescription(type: Firmware.Type): String {
        return getDescription(this.device, type)
    }

    /**
     * Returns an empty string when there is no device. The language comes from a Simplified
     * Chinese check, then a Traditional Chinese check, with English otherwise. Within each
     * language the text depends on type, model, series 7 and camera connection support.
     * ICON_LIBRARY and USB_HUB give an empty string outside series 7, and only the Simplified
     * Chinese branch has its own SPG2 Bluetooth text.
     */
    private fun getDescription(device: BleDevice?, type: Firmware.Type): String {
        device ?: return ""
        val chinese = AppUtils.isSimplifiedChineseLocale
        val model = device.properties.model
        val log: String
        log = if (chinese) {
            when (type) {
                Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> {
                    "升级云台控制，增加新功能和修复功能bug"
                }

                Firmware.Type.BLUETOOTH -> {
                    if (model == "SPG2") {
                        "修复蓝牙连接适配性bug"
                    } else if (model == "WG2X") {
                        "优化按键控制，蓝牙和WIFI连接优化，增加新相机支持，配件支持等"
                    } else if (device.properties.cameraConnectionProperty.isSupported) {
                        "蓝牙和Wifi连接优化"
                    } else {
                        "修复蓝牙连接适配性bug"
                    }
                }

                Firmware.Type.ICON_LIBRARY -> if (device.properties.series == 7) {
                    "修复或升级LCD界面显示"
                } else {
                    ""
                }

                Firmware.Type.USB_HUB -> if (device.properties.series == 7) {
                    "修复/升级USB线控相机/跟焦器功能，修复相机线控bug"
                } else {
                    ""
                }

                else -> if (device.properties.series == 7) {
                    "升级按键/触屏/交互功能，增加更多WIFI可控相机和周边配件支持，修复WIFI控制相机bug"
                } else if (device.properties.cameraConnectionProperty.isSupported) {
                    "增加更多WIFI可控相机和周边配件支持，修复WIFI相机控制bug"
                } else {
                    "优化按键控制，修复功能bug"
                }
            }
        } else if (AppUtils.isTraditionalChinese) {
            when (type) {
                Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> "陞級雲台控制，新增新功能和修復功能bug"
                Firmware.Type.BLUETOOTH -> if (device.properties.model == "WG2X") {
                    "優化按鍵控制，藍牙和WiFi連接優化，新增新相機支持，配件支持等"
                } else if (device.properties.cameraConnectionProperty.isSupported) {
                    "藍牙和WiFi連接優化"
                } else {
                    "修復藍牙連接適配性bug"
                }

                Firmware.Type.ICON_LIBRARY -> if (device.properties.series == 7) {
                    "修復或陞級LCD介面顯示"
                } else {
                    ""
                }

                Firmware.Type.USB_HUB -> if (device.properties.series == 7) {
                    "修復/陞級USB線控制機/跟蹤器功能，修復相控機bug"
                } else {
                    ""
                }

                else -> if (device.properties.series == 7) {
                    "陞級按鍵/觸控式螢幕/互動功能，新增更多WiFi可控制相機和周邊配件支持，修復WiFi控制相機bug"
                } else if (device.properties.cameraConnectionProperty.isSupported) {
                    "新增更多WiFi可控制相機和周邊配件支持，修復WiFi相機控制bug"
                } else {
                    "優化按鍵控制，修復功能bug"
                }
            }
        } else {
            when (type) {
                Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> "Update gimbal control functions and fix control bugs."
                Firmware.Type.BLUETOOTH -> if (model == "WG2X") {
                    "Optimize the keyboard control, Bluetooth and WIFI connection, add more controllable cameras and accessories."
                } else if (device.properties.cameraConnectionProperty.isSupported) {
                    "Optimize Bluetooth and WIFI connection."
                } else {
                    "Fix the bugs of Bluetooth connection."
                }

                Firmware.Type.ICON_LIBRARY -> if (device.properties.series == 7) {
                    "Fix or update the display icon."
                } else {
                    ""
                }

                Firmware.Type.USB_HUB -> if (device.properties.series == 7) {
                    "Fix or update the function of camera control by cable and external follow focus. Fix the bugs of cable-control the camera."
                } else {
                    ""
                }

                else -> if (device.properties.series == 7) {
                    "Update the interaction between the gimbal and button/touchscreen, add more controllable cameras with WIFI and accessories,fix camera-WIFI control bugs."
                } else if (device.properties.cameraConnectionProperty.isSupported) {
                    "Update more controllable cameras with WIFI and more accessories, fix camera-WIFI control bugs."
                } else {
                    "Optimize the keyboard control and fix functions bugs."
                }
            }
        }
        return log
    }

    /**
     * Only stores the values; nothing starts until the next onAttach.
     */
    override fun setAutoUpdate(device: BleDevice?, type: Firmware.Type) {
        pendingAutoUpdateType = type
        pendingAutoUpdateDevice = device
    }

    /**
     * Shared exit for "no newer version", rejected model or version gates and non-download errors;
     * it also clears preparing so a pending auto update may start again.
     */
    private fun finishWithNewest() {
        preparing = false
        view?.hideLoading()
        view?.showNewestPrompt()
    }

    /**
     * Publishes nothing when there is no device. GIMBAL and DUAL_CHIP_GIMBAL are mutually
     * exclusive here, with GIMBAL preferred when both are supported.
     */
    private fun loadSupportedFirmware() {
        val list = ArrayList<Firmware.Type>()
        this.device?.let { device ->
            val cache = Gimbal.instance.getCache(device)
            if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.GIMBAL)) {
                list.add(Firmware.Type.GIMBAL)
            } else if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.DUAL_CHIP_GIMBAL)) {
                list.add(Firmware.Type.DUAL_CHIP_GIMBAL)
            }

            // For a remote, REMOTE and BLUETOOTH are added without checking update support.
            if (device.properties.model == "REMOTE") { //如果是遥控器
                list.add(Firmware.Type.REMOTE)
                list.add(Firmware.Type.BLUETOOTH)
            } else { //非遥控器，添加键盘处理
                if (device.properties.firmwareProperty.isKeyboardMultiFirmware) {//获取固件类型，只有不为空的时候，才刷新数据
                    // If the keyboard type is not cached yet, parameter 58 is read at top
                    // priority. The list is published from onSuccess, or from onFail with the
                    // keyboard type falling back as for an uncached one. The return below stops
                    // the synchronous branch from publishing a list without the keyboard entry.
                    if (cache.keyboardFirmwareType == null) {
                        // The loading indicator is hidden in both callbacks, after the list is
                        // published.
                        view?.showLoading()
                        Gimbal.instance.getRequesterProvider(device).generalRequestBuilder.apply {
                            addRequest(GetRequest(58))
                            priority = Int.MAX_VALUE
                            callback = object : GeneralParamsRequesterBuilder.Callback {
                                override fun onFail(responses: MutableList<ResponseEvent>?) {
                                    addKeyboardAndBluetooth(device, list)
                                    view?.hideLoading()
                                }

                                override fun onSuccess(responses: MutableList<ResponseEvent>) {
                                    addKeyboardAndBluetooth(device, list)
                                    view?.hideLoading()
                                }
                            }
                        }.buildAndExecGet()
                    } else {
                        addKeyboardAndBluetooth(device, list)
                    }
                    return
                }
                // Reached only for devices without multi-firmware keyboards; each type is added
                // only if the device reports update support, in a fixed order.
                if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.KEYBOARD)) {
                    list.add(Firmware.Type.KEYBOARD)
                }
                //添加蓝牙更新
                if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.BLUETOOTH)) {
                    list.add(Firmware.Type.BLUETOOTH)
                }

                if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.ICON_LIBRARY)) {
                    list.add(Firmware.Type.ICON_LIBRARY)
                }

                if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.USB_HUB)) {
                    list.add(Firmware.Type.USB_HUB)
                }
            }
            view?.onDataSetChange(list)
        }
    }

    /**
     * Adds to the list that already holds the gimbal entry and publishes it; in the asynchronous
     * path this happens inside the request callback, after loadSupportedFirmware has returned.
     * Only PANASONIC and CANON keep their type; any other cached type, and none, becomes SONY.
     */
    private fun addKeyboardAndBluetooth(
        device: BleDevice,
        list: ArrayList<Firmware.Type>,
    ) {
        val cache1 = Gimbal.instance.getCache(device)
        val keyboardFirmwareType = cache1.keyboardFirmwareType ?: Firmware.Type.SONY
        var supportedKeyboardType = Firmware.Type.SONY
        when (keyboardFirmwareType) {
            Firmware.Type.PANASONIC -> supportedKeyboardType = Firmware.Type.PANASONIC
            Firmware.Type.CANON -> supportedKeyboardType = Firmware.Type.CANON
            else -> {}
        }
        //添加当前的键盘固件（可能该云台有多个键盘，但是目前只添加存在的键盘）
        list.add(supportedKeyboardType)
        //添加蓝牙更新
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.BLUETOOTH)) {
            list.add(Firmware.Type.BLUETOOTH)
        }

        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.ICON_LIBRARY)) {
            list.add(Firmware.Type.ICON_LIBRARY)
        }

        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.USB_HUB)) {
            list.add(Firmware.Type.USB_HUB)
        }
        view?.onDataSetChange(list)
    }

    /**
     * Maps the type to the file server category passed to the operator. For example, a G6 Plus
     * gimbal or dual-chip update gives GIMBALNEW when MCU switch update is supported, else GIMBAL.
     * The else branch covers keyboard types and any others: a customized keyboard wins, then
     * Vimble2S with keyboard update mode 0 gives KEYBOARD, otherwise AJB.
     */
    private fun getUpdateModelCode(device: BleDevice, type: Firmware.Type, customizedKeyboard: Boolean): String {
        return when (type) {
            Firmware.Type.BLUETOOTH -> "LYB"
            Firmware.Type.ICON_LIBRARY -> "AJBICON"
            Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> {
                if (device.properties.model == "G6 Plus") {
                    if (UpdateLogExporter.supportsMcuSwitchUpdate(device)){
                        "GIMBALNEW"
                    }else{
                        "GIMBAL"
                    }
                } else {
                    "GIMBAL"
                }
            }
            Firmware.Type.USB_HUB -> "USBHUB"
            else -> {
                when {
                    customizedKeyboard -> {
                        "KEYBOARD_CUSTOMIZED"
                    }
                    "Vimble2S" == device.properties.model && device.properties.firmwareProperty.getUpdateMode(
                        Firmware.Type.KEYBOARD
                    ) == 0 -> {
                        "KEYBOARD"
                    }
                    else -> {
                        "AJB"
                    }
                }
            }
        }
    }

    /**
     * Bound to the device and type of the prepare call that created its operator.
     */
    private inner class UpdateCallback(private val device: BleDevice, private val type: Firmware.Type) : FirmwareVersionOperator.UpdateCallback {
        override fun onFail(checker: FirmwareVersionOperator, errCode: Int) {
            // Error codes 5 and 6 show the download failed message, and redownload can retry with
            // the kept cell; any other code ends with the newest prompt.
            if (errCode == 5 || errCode == 6) {
                view?.hideLoading()
                view?.showDownloadFailed()
            } else {
                finishWithNewest()
            }
        }

        /**
         * Takes only the first entry; an empty list means no newer firmware.
         */
        override fun onCheckResult(checker: FirmwareVersionOperator, file: File?, versions: List<FileVerInfo.Cell>) {
            if (versions.isEmpty()) {
                finishWithNewest()
            } else {
                cell = versions[0]
                doDownloadAction()
            }
        }

        override fun onDownloadProgress(checker: FirmwareVersionOperator, progress: Int) {
            view?.updateDownloadProgress(progress)
        }

        /**
         * Relies on cell having been set by onCheckResult before doDownloadAction runs.
         */
        private fun jumpToSendUpdate() {
            view?.hideLoading()
            view?.jumpToSendUrlUpdate(cell!!, versionName, type)
        }

        /**
         * Only SPG2 Bluetooth firmware goes to the BLE OTA path; everything else gets the file
         * path for a file-send update.
         */
        override fun onDownloadComplete(checker: FirmwareVersionOperator, file: File) {
            view?.hideLoading()
            if (type === Firmware.Type.BLUETOOTH && "SPG2" == device.properties.model) {
                view?.jumpToActionsBleOtaUpdate(cell!!, versionName, file.absolutePath)
            } else {
                view?.jumpToSendFileUpdate(cell!!, versionName, type, file.absolutePath)
            }
        }

        /**
         * When the flag is true, no file is downloaded and the server entry itself is handed to
         * the view.
         */
        private fun doDownloadAction() {
            if (wg2XSupportGetVersion) {
                jumpToSendUpdate()
                return
            }

            view?.showDownloadingFirmware()
            versionOperator?.download(cell!!)
        }
    }

    /**
     * Records versionName for the type and applies model gates that depend on the installed
     * version or the flag, then passes to checkOperatorAllowance. For both gimbal types the name
     * comes from the GIMBAL cache entry.
     */
    private fun checkUpdateNeeded(the: BleDevice, type: Firmware.Type, customizedKeyboard: Boolean) {
        val cache = Gimbal.instance.getCache(the)
        val keyboardVersion = cache.getFirmwareVersion(Firmware.Type.KEYBOARD)
        val model = the.properties.model
        //对特定机型做兼容处理，根据需求禁止特定版本的更新
        when (type) {
            Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> {
                val gimbalVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)
                versionName = gimbalVersion?.versionName() ?: ""
                // G6 Plus gimbal updates need MCU switch update support unless internal debug
                // functions are on.
                if (model == "G6 Plus") {
                    if (!UpdateLogExporter.supportsMcuSwitchUpdate(the) && !DebugSettings.isInternalFunctionsEnabled){
                        finishWithNewest()
                        return
                    }
                }else if (model == "G6") {
                    // A G6 gimbal update stops when the keyboard version is an integer below 107;
                    // a missing keyboard version does not stop it.
                    if (keyboardVersion != null) {
                        if (keyboardVersion.isInt && keyboardVersion.versionCode() < 107) {
                            finishWithNewest()
                            return
                        }
                    }
                } else if (model == "WG2X") {
                    if (!wg2XSupportGetVersion) {
                        finishWithNewest()
                        return
                    }
                }
            }

            Firmware.Type.BLUETOOTH -> {
                val bluetoothVersion = cache.getFirmwareVersion(Firmware.Type.BLUETOOTH)
                versionName = bluetoothVersion?.versionName() ?: ""
                // For these two models, a Bluetooth update goes on only when prepare set the flag.
                if (model == "G6 Plus" || model == "WG2X"){
                    if (!wg2XSupportGetVersion){
                        finishWithNewest()
                        return
                    }
                }
            }

            Firmware.Type.PANASONIC, Firmware.Type.SONY, Firmware.Type.KEYBOARD, Firmware.Type.CANON -> {
                // The protocol type is read from the presenter's current device, not from the
                // parameter.
                if (2 == device?.properties?.protocolType){
                    var queryType = type
                    if (the.properties.firmwareProperty.isKeyboardMultiFirmware){
                        //如果当前键盘是多种固件版本共存的话，则使用当前设置的固件类型查询版本号
                        if (cache.keyboardFirmwareType != type && cache.keyboardFirmwareType != null){
                            queryType = cache.keyboardFirmwareType!!
                        }
                    }
                    var version = cache.getFirmwareVersion(queryType)?.versionName()
                    version?.let {
                        versionName = it
                    }
                    if (version == null){
                        versionName = ""
                    }
                }else {
                    versionName = keyboardVersion?.versionName() ?: ""
                }
                // For G6 keyboard types the cutoff is 106, one below the gimbal cutoff above.
                if (model == "G6" && keyboardVersion != null) {
                    if (keyboardVersion.isInt && keyboardVersion.versionCode() < 106) {
                        finishWithNewest()
                        return
                    }
                }
            }
            Firmware.Type.ICON_LIBRARY -> {
                versionName =
                    cache.getFirmwareVersion(Firmware.Type.ICON_LIBRARY)
                        ?.versionName() ?: ""
            }

            Firmware.Type.REMOTE -> {
                versionName =
                    cache.getFirmwareVersion(Firmware.Type.REMOTE)
                        ?.versionName() ?: ""
            }
            Firmware.Type.USB_HUB -> {
                versionName =
                    cache.getFirmwareVersion(Firmware.Type.USB_HUB)
                        ?.versionName() ?: ""
            }
            else -> {}
        }
        checkOperatorAllowance(the, type, customizedKeyboard)
    }

    /**
     * Gives the keyboard code sent to the version check; types other than these three give -1.
     */
    private fun typeToIndex(type: Firmware.Type): Int {
        return when (type) {
            Firmware.Type.SONY -> 0
            Firmware.Type.CANON -> 1
            Firmware.Type.PANASONIC -> 2
            else -> -1
        }
    }

    /**
     * The model is normalized so "G6 Plus" becomes "G6PLUS". With a customized keyboard, the
     * hardware revision replaces the type index. A missing operator or a false result from
     * checkVersion ends with the newest prompt.
     */
    private fun checkOperatorAllowance(device: BleDevice, type: Firmware.Type, customizedKeyboard: Boolean) {
        val deviceCode = device.properties.model.replace(" ", "").toUpperCase(Locale.ENGLISH)
        var code = typeToIndex(type)
        if (customizedKeyboard) {
            code = UpdateLogExporter.getHardwareRevision(device)
        }
        val op = versionOperator
        if (op == null || !op.checkVersion(deviceCode, code)) {
            finishWithNewest()
        }
    }
}
