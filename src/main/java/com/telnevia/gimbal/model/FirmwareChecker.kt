/*
 * Checks whether any firmware component on a connected device is older than the version on the
 * cloud server. checkFirmwareUpdates clears the shared version holder and stores the caller's
 * callback. For each component type the device supports, it reads the device-side version through
 * requestFirmwareVersion. That method records the local version and, unless a model gate stops it,
 * calls requestServerVersion. requestServerVersion maps the type to a server file type and
 * sub-type, queries the cloud, and records the remote version. The first positive update check
 * fires the callback; every positive check posts an EventBus event. All of these steps run
 * asynchronously, so responses arrive in any order.
 */
package com.telnevia.gimbal.model

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.http.callback.RequestCallback
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.util.getString
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/**
 * 固件更新检测器
 */
class FirmwareChecker(val device: BleDevice) : TagProvider {
    private val cloudRequester = CloudRequester()
    private val requesterFactory = Gimbal.instance.extensionRequesterFactory
    /**
     * Set by checkFirmwareUpdates and cleared after its first invocation, so it fires at most once
     * per check; later positive checks only post the EventBus event.
     */
    private var newFirmwareCallback: ((Firmware.Type) -> Unit)? = null

    /**
     * Stores the version under params.type as reported by the device. The model gates and the
     * following server query use the requested type instead.
     */
    private fun requestFirmwareVersion(type: Firmware.Type) {
        val requester = requesterFactory.getFirmwareVersionRequester(device, type)
        requester.get(false, object : OnGetCallback<FirmwareVersion> {
            override fun onSuccess(params: FirmwareVersion) {
                val versionName = params.versionName()
                Logger.d(logTag(), "读取到固件版本---类型：${params.type.descriptionCn}, 版本号：$versionName")
                GimbalModule.instance.holder.setLocal(params.type, versionName)
                if (type == Firmware.Type.GIMBAL) {
                    // A PocketV whose gimbal versionCode is below 1049 stops here, so no remote
                    // gimbal version is recorded and no update can be reported for it.
                    if (device.properties.model == "PocketV" && params.versionCode() < 1049) {
                        return
                    }

                    // A G6 Plus gimbal is only checked against the server when
                    // UpdateLogExporter.supportsMcuSwitchUpdate accepts the device.
                    if (device.properties.model == "G6 Plus" && !UpdateLogExporter.supportsMcuSwitchUpdate(device)) {
                        return
                    }
                }
                requestServerVersion(type)
            }

            // A failed read only logs, so that type is skipped for this check without any retry.
            override fun onFail(msg: String) {
                Logger.e(logTag(), "固件版本读取失败：$msg")
            }
        })
    }

    /**
     * Also called directly for camera types from checkFirmwareUpdates, where no local version was
     * read first.
     */
    private fun requestServerVersion(type: Firmware.Type) {
        val model = device.properties.model
        // For Vimble2A, the cached gimbal, bluetooth and keyboard versions must all be present and
        // none may have versionCode 100; the cache is read at the moment of this call.
        if (model == "Vimble2A") {
            val cache = Gimbal.instance.getCache(device)
            val gimbalVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)
            val bluetoothVersion = cache.getFirmwareVersion(Firmware.Type.BLUETOOTH)
            val keyboardVersion = cache.getFirmwareVersion(Firmware.Type.KEYBOARD)
            if (gimbalVersion == null || bluetoothVersion == null || keyboardVersion == null ||
                gimbalVersion.versionCode() == 100 || bluetoothVersion.versionCode() == 100 ||
                keyboardVersion.versionCode() == 100
            ) {
                return
            }
        }

        // Server model key, e.g. "G6 Plus" becomes "G6PLUS".
        val mModel = model.replace(" ", "").toUpperCase(Locale.ENGLISH)
        val fileType: String
        val fileSubType: Int
        // Every branch must assign both vals, so this `when` has to cover every Firmware.Type; a
        // new enum constant will not compile until it gets a branch here.
        when (type) {
            Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> {
                fileType = if (model == "G6 Plus") "GIMBALNEW" else "GIMBAL"
                fileSubType = -1
            }
            Firmware.Type.BLUETOOTH -> {
                fileType = "LYB"
                fileSubType = -1
            }
            // Canon, Sony and Panasonic share file type "AJB" and differ only by sub-type 1, 0 and
            // 2; the remaining types pass -1.
            Firmware.Type.CANON -> {
                fileType = "AJB"
                fileSubType = 1
            }
            Firmware.Type.REMOTE -> {
                fileType = "AJB"
                fileSubType = -1
            }
            Firmware.Type.SONY -> {
                fileType = "AJB"
                fileSubType = 0
            }
            Firmware.Type.PANASONIC -> {
                fileType = "AJB"
                fileSubType = 2
            }
            Firmware.Type.USB_HUB -> {
                fileType = "USBHUB"
                fileSubType = -1
            }
            Firmware.Type.ICON_LIBRARY -> {
                fileType = "AJBICON"
                fileSubType = -1
            }
            Firmware.Type.KEYBOARD -> {
                // For multi-revision devices, the sub-type is the second element of
                // realProductType, which must therefore have at least two entries.
                if (UpdateLogExporter.isMultiRevision(device)) {
                    fileType = "KEYBOARD_CUSTOMIZED"
                    fileSubType = device.properties.realProductType[1]
                } else {
                    fileType = if (model == "Vimble2S" && device.properties.firmwareProperty.getUpdateMode(Firmware.Type.KEYBOARD) == 0) {
                        //需要同时满足两个条件，即产品型号是Vimble2S，而且按键板升级模式为0
                        "KEYBOARD"
                    } else {
                        "AJB"
                    }
                    fileSubType = -1
                }

            }
        }
        cloudRequester.getFileVerInfo(mModel, fileType, fileSubType, false, object :
            RequestCallback<FileVerInfo?> {
            // Network errors are only logged; the callback is not told about them.
            override fun onError(t: Throwable) {
                Logger.e(logTag(), t.message ?: "", t)
            }

            override fun onConvertError(e: Throwable) {
                super.onConvertError(e)
            }

            override fun onSuccess(response: Response, o: FileVerInfo?) {
                if (o != null) {
                    val result = o.result
                    if (result != null && result.isNotEmpty()) {
                        // Only the first entry of the result is used, and if it is inactive no
                        // later entry is tried.
                        val fileVerInfoCell = result[0]
                        Logger.d(logTag(), "服务器固件版本---类型：${type.descriptionCn}, 版本号：${fileVerInfoCell.version}")
                        if (fileVerInfoCell.isActive) {
                            GimbalModule.instance.holder.setRemote(type, fileVerInfoCell.version)
                            //有更新，通知
                            if (GimbalModule.instance.holder.hasUpdate()) {
                                newFirmwareCallback?.invoke(type)
                                newFirmwareCallback = null
                                EventBus.getDefault().post("com.telnevia.gimbal.HAS_NEW_FIRMWARE")
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Clearing the holder first keeps versions from a previous check out of hasUpdate. Responses
     * from an earlier, still-running check can still arrive and reach the newly stored callback.
     */
    fun checkFirmwareUpdates(hasNewCallback: (Firmware.Type) -> Unit) {
        GimbalModule.instance.holder.clear()
        newFirmwareCallback = hasNewCallback
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.KEYBOARD) || device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.REMOTE)) {
            // The keyboard firmware type is read as a device parameter. The local version is then
            // read for that type only, while the other two camera types are queried on the server
            // without any local version.
            if (device.properties.firmwareProperty.isKeyboardMultiFirmware) {
                val params = requesterFactory.getParamsRequester(device, listOf(AppResources.GimbalResIds.gcn_keyboardFirmwareType.getString()))
                params.get(false, object : OnGetCallback<Map<String, Any>> {
                    override fun onSuccess(params: Map<String, Any>) {
                        val value = params[AppResources.GimbalResIds.gcn_keyboardFirmwareType.getString()]
                        // A missing or non-Int value becomes -1 before parsing; if parsing yields
                        // null, nothing is requested.
                        val type = Firmware.parseType(value as? Int ?: -1)
                        Logger.d(logTag(), "按键板固件类型：${type?.descriptionCn}")
                        if (type != null) {
                            requestFirmwareVersion(type)
                            arrayOf(Firmware.Type.SONY, Firmware.Type.PANASONIC, Firmware.Type.CANON).forEach {
                                if (type != it) {
                                    requestServerVersion(it)
                                }
                            }
                        }
                    }

                    override fun onFail(msg: String) {
                        Logger.e(logTag(), "按键板的固件类型读取失败：$msg")
                    }
                })
            } else {
                requestFirmwareVersion(Firmware.Type.KEYBOARD)
            }
        }
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.BLUETOOTH)) {
            requestFirmwareVersion(Firmware.Type.BLUETOOTH)
        }
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.ICON_LIBRARY)) {
            requestFirmwareVersion(Firmware.Type.ICON_LIBRARY)
        }
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.USB_HUB)) {
            requestFirmwareVersion(Firmware.Type.USB_HUB)
        }
        if (device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.GIMBAL) ||
            device.properties.firmwareProperty.isUpdateSupported(Firmware.Type.DUAL_CHIP_GIMBAL)
        ) {
            //AK2000S的云台固件版本号不低于2000时才检测更新
            val firmwareVersion = Gimbal.instance.getCache(device).getFirmwareVersion(Firmware.Type.GIMBAL)
            // Both gates read the cached gimbal version before any local read in this check. For
            // AK2000S or G6Max, a missing cache entry skips the gimbal check. Even when only
            // DUAL_CHIP_GIMBAL is supported, the GIMBAL type is requested.
            val ak2000sVersionOk =
                !(device.properties.model == "AK2000S" && (firmwareVersion == null || firmwareVersion.versionCode() < 2000))
            //G6Max的云台固件版本号不低于1006时才检测更新
            val g6MaxVersionOk =
                !(device.properties.model == "G6Max" && (firmwareVersion == null || firmwareVersion.versionCode() < 1006))
            if (ak2000sVersionOk && g6MaxVersionOk) {
                requestFirmwareVersion(Firmware.Type.GIMBAL)
            }
        }
    }

    override fun logTag(): String {
        return TagProvider.TagHelper.getSimpleTag(this)
    }
}
