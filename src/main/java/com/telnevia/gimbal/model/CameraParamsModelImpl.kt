/*
 * Tracks a gimbal's camera connection, camera mode and model, and keyboard firmware type. It sends
 * GetRequest and SetRequest commands through the device's RequesterProvider and updates its fields
 * from ResponseEvents handled on the main thread by an observer. onCreate must register that
 * observer before any responses can be seen, and onDestroy unregisters it and drops pending
 * handler work. Once notifications are enabled it queries parameters and the keyboard type.
 * Responses to requests 18, 49 and 58 update the shared fields and notify the listener, while the
 * keyboard type query re-sends itself on a timeout before giving up.
 */
package com.telnevia.gimbal.model

import android.os.Handler

import cn.wandersnail.ble.Request
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode

import com.telnevia.gimbal.interfaces.BleGimbalEventObserver
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.data.CameraMode
import com.telnevia.lib.gimbal.data.KeyboardWifiState
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.request.SetRequest

class CameraParamsModelImpl(val device: BleDevice) : CameraParamsModel {
    companion object {
        private const val KEYBOARD_TYPE_TIMEOUT = 5000L
        private const val KEYBOARD_RETRY_COUNT = 3
    }

    private var listener: CameraParamsModel.OnCameraPamaraListener? = null
    /**
     * Last reported mode and model; cameraModel stays -1 until a 49 response arrives, and
     * connectedCameraTypeName then keeps its fallback name.
     */
    private var cameraMode: Int = 0
    private var cameraModel: Int = -1
    /**
     * Set to -1 while the type is unknown, which isKeyboardFirmwareTypeGet relies on.
     */
    private var keyboardFirmwareType = -1
    private var cameraConnected: Boolean = false
    private var cameraNameBytes: ByteArray? = null
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so timeouts and
     * delayed queries run there.
     */
    private val handler = Handler()
    private val requesterProvider: RequesterProvider = Gimbal.getInstance().getRequesterProvider(device)
    private var retryCount = 0
    /**
     * Runs when no 58 response arrives within KEYBOARD_TYPE_TIMEOUT. Starting from 0, the first
     * two timeouts raise the count to 1 and 2 and re-send the query; the third reaches 3, resets
     * the count and reports null.
     */
    private val keyboardTypeTimeout = Runnable {
        retryCount++
        if (retryCount >= KEYBOARD_RETRY_COUNT) {
            retryCount = 0
            listener?.onKeyboardFirmwareTypeGet(null)
        } else {
            fetchKeyboardFirmwareType()
        }
    }
    private val gimbalObserver = object : BleGimbalEventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // Failed responses and those with respType 1 are ignored, so only the remaining
            // responses change state.
            if (!event.result) return
            if (event.respType == 1) return

            when (event.requestId) {
                49 -> {
                    val cameraMode = event.data as CameraMode
                    this@CameraParamsModelImpl.cameraMode = cameraMode.mode
                    cameraModel = cameraMode.model
                    // Under protocolType 2 the camera mode response also carries the keyboard
                    // firmware type.
                    if (device.properties.protocolType == 2) {
                        keyboardFirmwareType = cameraMode.fwType
                    }
                    listener?.onCameraModeChange(cameraModel, this@CameraParamsModelImpl.cameraMode)
                }
                58 -> {
                    // A reply cancels the pending timeout and resets the retry count, so the next
                    // fetch starts with a full set of attempts.
                    retryCount = 0
                    handler.removeCallbacks(keyboardTypeTimeout)
                    keyboardFirmwareType = event.data as Int
                    listener?.onKeyboardFirmwareTypeGet(keyboardFirmwareType)
                }
                18 -> {
                    val wifiState = event.data as KeyboardWifiState
                    cameraConnected = wifiState.state == 1
                    // The SSID bytes are kept only while connected and serve as the fallback name
                    // in connectedCameraTypeName.
                    cameraNameBytes = if (cameraConnected) wifiState.ssid else null
                    listener?.onCameraConnectionSateChange(cameraConnected)
                    // Under protocolType 2 a new connection triggers a mode query after 800 ms. It
                    // is posted on the handler, so onDestroy cancels it if it has not run yet.
                    if (cameraConnected && device.properties.protocolType == 2) {
                        handler.postDelayed({
                            val generalRequestBuilder = requesterProvider.generalRequestBuilder
                            generalRequestBuilder.addRequest(GetRequest(49))
                            generalRequestBuilder.buildAndExecGet()
                        }, 800)
                    }
                }
                else -> {
                }
            }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
            if (isEnabled) {
                // State and mode are requested before the keyboard type each time notifications
                // turn on.
                getParams()
                getKeyboardFirmwareType()
            }
        }
    }

    /**
     * 获取当前连接的相机的类型
     */
    override val connectedCameraTypeName: String get() {
        // The fallback is the SSID as ASCII, or "Unknown" when no SSID is held.
        var typeName: String = cameraNameBytes?.toString(Charsets.US_ASCII) ?: "Unknown"
        // A model of 0 or the initial -1 skips the lookup and returns the fallback.
        if (cameraModel > 0) {
            if (device.properties.protocolType == 1) {
                // Models other than these three keep the fallback name.
                when (device.properties.model) {
                    "G6", "WG2X", "G6 Plus" -> {
                        typeName = when (cameraModel) {
                            1 -> "GoPro"
                            2 -> "SONY"
                            4 -> "HiSilicon"
                            8 -> "SJCAM"
                            9 -> "YI"
                            // For example, cameraModel 6 on a G6 yields "GoPro7".
                            5, 6, 7 -> "GoPro7"
                            else -> {
                                //G6 Plus取决于键盘固件类型
                                if (device.properties.model == "G6 Plus") {
                                    if (keyboardFirmwareType == Firmware.Type.SONY.value) {
                                        "SONY"
                                    } else if (keyboardFirmwareType == Firmware.Type.PANASONIC.value) {
                                        "Panasonic"
                                    } else if (keyboardFirmwareType == Firmware.Type.CANON.value) {
                                        "Canon"
                                    } else {
                                        // An unmatched firmware type keeps the SSID or "Unknown".
                                        typeName
                                    }
                                } else if (device.properties.model == "WG2X" && cameraModel == 10) {
                                    "SONY"
                                } else {
                                    typeName
                                }
                            }
                        }
                    }
                }
            } else {
                //新协议下，从第一个品牌的相机列表中查找对应的相机名称
                val cameraConnectionProperty = device.properties.cameraConnectionProperty
                // Only the first entry of cameraInfos is examined because of the break. Several
                // cameras sharing the id are joined with " / ". If none match, the result is an
                // empty string, while an empty cameraInfos leaves the fallback.
                for (property in cameraConnectionProperty.cameraInfos) {
                    val cameras = property.cameras
                    typeName = ""
                    for (camera in cameras) {
                        if (camera.cameraId == cameraModel) {
                            if (typeName.isEmpty()) {
                                typeName = camera.name
                            } else {
                                typeName = "$typeName / ${camera.name}"
                            }
                        }
                    }
                    break
                }
            }
        }
        return typeName
    }

    override fun getKeyboardFirmwareType() {
        // Keyboards without multi-firmware support are never queried.
        if (device.properties.firmwareProperty.isKeyboardMultiFirmware) {
            getKeyboardFirmwareVersion()
            fetchKeyboardFirmwareType()
        }
    }

    override fun getKeyboardFirmwareVersion() {
        // The version is requested only while the cache has none for the keyboard.
        if (Gimbal.getInstance().getCache(device).getFirmwareVersion(Firmware.Type.KEYBOARD) == null) {
            val builder = requesterProvider.generalRequestBuilder
            builder.addRequest(GetRequest(21))
            builder.buildAndExecGet()
        }
    }

    override fun getParams() {
        var builder = requesterProvider.generalRequestBuilder
        builder.addRequest(GetRequest(18))
        builder.buildAndExecGet()
        // Protocol 2 sends a second, separate request for the camera mode.
        if (device.properties.protocolType == 2) {
            builder = requesterProvider.generalRequestBuilder
            builder.addRequest(GetRequest(49))
            builder.buildAndExecGet()
        }
    }

    override val isCameraConnected: Boolean get() = cameraConnected

    override val isKeyboardFirmwareTypeGet: Boolean get() {
        // The type counts as obtained when it is known, or when the keyboard has no multi-firmware
        // support to ask about.
        return keyboardFirmwareType != -1 || !device.properties.firmwareProperty.isKeyboardMultiFirmware
    }

    override fun onCreate() {
        Gimbal.getInstance().registerObserver(gimbalObserver)
    }

    override fun onDestroy() {
        Gimbal.getInstance().unregisterObserver(gimbalObserver)
        // Passing null removes every pending callback, including the retry timeout and any delayed
        // mode query.
        handler.removeCallbacksAndMessages(null)
    }

    override fun setCameraParamsListener(listener: CameraParamsModel.OnCameraPamaraListener) {
        this.listener = listener
    }

    override fun supportConnectCamera(): Boolean {
        return device.properties.cameraConnectionProperty.isSupported
    }

    override fun switchCameraMode() {
        if (cameraConnected) {
            // The mode cycles upward and wraps to 1. Under protocolType 2, a cameraModel for which
            // isFatalCode is false cycles 1..2, so mode 2 becomes 3 and wraps to 1. Otherwise
            // cameraModel 2 cycles 1..2 and other models cycle 1..3.
            var mode = cameraMode + 1
            if (device.properties.protocolType == 2) {
                if (isFatalCode(cameraModel)) {
                    if (mode > 3) {
                        mode = 1
                    }
                } else {
                    if (mode > 2) {
                        mode = 1
                    }
                }
            } else {
                if (cameraModel == 2) {
                    if (mode > 2) {
                        mode = 1
                    }
                } else {
                    if (mode > 3) {
                        mode = 1
                    }
                }
            }
            val builder = requesterProvider.generalRequestBuilder
            // Local fields are not changed here; they update only when the 49 response arrives.
            builder.addRequest(SetRequest(49, CameraMode(cameraModel, mode)))
            builder.buildAndExecSet()
        }
    }

    /**
     * For example, 1001 gives true, 1500 gives false, 2500 gives true and 500 gives true.
     */
    private fun isFatalCode(errCode: Int): Boolean = when (errCode) {
        1001, 1006, 1009, 1011, 1012 -> true
        else -> errCode >= 2000 || errCode < 1000
    }

    private fun fetchKeyboardFirmwareType() {
        val cache = Gimbal.getInstance().getCache(device)
        // The cached type is used when present, and -1 marks it as absent.
        val typeName = cache.keyboardFirmwareType?.value ?: -1
        if (typeName == -1) {
            listener?.onKeyboardFirmwareTypeReading()
            // The old timeout is removed before a new one is posted, so only one timeout is
            // pending at a time.
            handler.removeCallbacks(keyboardTypeTimeout)
            handler.postDelayed(keyboardTypeTimeout, KEYBOARD_TYPE_TIMEOUT)
            val builder = requesterProvider.generalRequestBuilder
            builder.addRequest(GetRequest(58))
            // The request is queued at the highest possible priority.
            builder.setPriority(Int.MAX_VALUE)
            builder.buildAndExecGet()
        } else {
            keyboardFirmwareType = typeName
            listener?.onKeyboardFirmwareTypeGet(keyboardFirmwareType)
        }
    }
}
