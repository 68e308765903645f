/*
 * Turns raw bytes from a gimbal link into typed response events and cache updates. onParse hands
 * bytes to an XModemFrameSplitter, whose callback passes each complete GimbalPacket to
 * handlePacket. handlePacket drops packets whose command byte is neither 0x03 nor 0xFF, matches
 * the packet to the request processor's current task by a key built from length field, option and
 * type flags, then calls dispatchPacket. dispatchPacket branches first on the type flags and then
 * on the length field, handing the payload to a per-command handler that writes the cache and
 * emits an event, either as the matched request's reply or unsolicited. Keyboard packets become
 * click, long-press, joystick and shutter events through timestamps kept in fields, and a shared
 * timer ends joystick and continuous-shooting states when their packets stop arriving.
 */
package com.telnevia.lib.gimbal.parse

import android.util.SparseArray
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.CameraMode
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.DeviceInfo
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.KeyClick
import com.telnevia.lib.gimbal.data.KeyFunction
import com.telnevia.lib.gimbal.data.KeyState
import com.telnevia.lib.gimbal.data.KeyboardWifiState
import com.telnevia.lib.gimbal.data.TimelapsePhotography
import com.telnevia.lib.gimbal.data.TimelapsePhotographyVariable
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.request.Request2
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Holds timing state across packets, so what a joystick or key packet produces depends on the
 * packets that came before it.
 */
internal class AkParser(gimbal: Gimbal, device: GimbalDevice) : BaseParser(gimbal, device) {
    private var lastKeyState: KeyState? = null
    /**
     * Time of the latest function 5 packet; 0 means no release is pending. handlePacket emits the
     * release once more than 400 ms have passed, checked only when the next packet arrives.
     */
    private var keyFiveTime: Long = 0
    /**
     * Refreshed on every function 9 packet; the timer ends continuous shooting once this is more
     * than 300 ms old.
     */
    private var lastContinuousShootTime: Long = 0
    /**
     * Refreshed on every function 7 packet; the timer ends the joystick push once this is more
     * than 300 ms old.
     */
    private var lastJoystickTime: Long = 0
    /**
     * Time the last direction event was sent, used to space joystick events by the configured
     * threshold.
     */
    private var lastJoystickEventTime: Long = 0
    /**
     * When the current joystick push began; 0 means no push is being timed. After 2000 ms the push
     * counts as long and the second threshold applies.
     */
    private var joystickStartTime: Long = 0
    private var joystickLongPressed = false
    /**
     * Each key has its own detector, since press start time and the long-press flag must be
     * tracked per key.
     */
    private val recKeyDetector = KeyClickDetector(0)
    private val switchScreenDetector = KeyClickDetector(4)
    private val controlDetector = KeyClickDetector(3)
    private val modeDetector = KeyClickDetector(2)
    private val knobDetector = KeyClickDetector(1)
    /**
     * Reassembles frames from the byte stream; its callback is set in init.
     */
    private val splitter = XModemFrameSplitter(gimbal)
    private val requestSender = RequestSender()
    /**
     * Each run ends continuous shooting after more than 300 ms without a function 9 packet,
     * emitting KeyFunction 9 with (0, 0), and ends a joystick push after the same silence through
     * stopJoystick. The user names removed here match those added in handleJoystickOrShutter.
     */
    private val autoStopTimer: SharedTimer = SharedTimer(0L, 100L) {
        if (state.isContinuousShooting && System.currentTimeMillis() - lastContinuousShootTime > 300) {
            state.isContinuousShooting = false
            it.removeUser("ContinuousShooting")
            gimbal.logger.log(3, "停止连拍")
            dispatchEvent(
                null, ResponseEvent(
                    device, 89, 0, KeyFunction(
                        9, byteArrayOf(0, 0)
                    )
                )
            )
        }
        if (state.isJoystickPushing && System.currentTimeMillis() - lastJoystickTime > 300) {
            stopJoystick()
        }
    }

    init {
        start()
        // Every frame the splitter completes goes to handlePacket; splitter errors are only logged
        // at level 6.
        splitter.callback = object : Splitter.SplitterCallback<GimbalPacket> {
            override fun onSuccess(cmd: GimbalPacket) {
                handlePacket(cmd)
            }

            override fun onError(error: String) {
                gimbal.logger.log(6, error)
            }
        }
    }

    private fun handlePacket(packet: GimbalPacket) {
        // The release for a function 5 press is emitted here, on the next packet of any kind after
        // 400 ms, so with no further traffic it is not sent. Example: press at t=1000, next packet
        // at t=1500 gives KeyFunction 5 with (0, 0).
        if (keyFiveTime != 0L && System.currentTimeMillis() - keyFiveTime > 400) {
            keyFiveTime = 0
            val function = KeyFunction(5, byteArrayOf(0, 0))
            dispatchEvent(null, ResponseEvent(device, 89, 0, function))
        }
        // Only command bytes 0x03 and 0xFF pass; the mask lets a signed byte of -1 compare equal
        // to 0xFF.
        if (packet.commandByte.toInt() != 0x03 && (packet.commandByte.toInt() and 0xFF) != 0xFF) {
            return // 丢弃其他命令
        }
        // Only length fields 0x20 and 0x1F carry an option byte in front of the payload; -1 marks
        // no option, and also an empty payload for those fields. The option goes into the request
        // key and is stripped from the payload in the 0x04 branch.
        val option = if (packet.lengthField == 0x20 || packet.lengthField == 0x1F) {
            if (packet.dataBytes.isNotEmpty()) packet.dataBytes[0].toInt() and 0xFF else -1
        } else {
            -1
        }
        val key = GimbalCommandUtils.buildCommandKey(
            packet.lengthField,
            option,
            packet.typeFlags
        )
        // The packet counts as the reply to the current task only when the keys match; otherwise
        // req is null and handlers emit unsolicited events or just update the cache.
        val task = gimbal.requestProcessor.currentTask
        val req = if (task != null && task.reqTag == key) task else null
        try {
            dispatchPacket(packet, option, req)
        } catch (e: Exception) {
            // Any exception from a handler, such as an index past a short payload, ends here. A
            // matched request receives a failed event (type 1 for set requests, 2 otherwise) whose
            // error holds the hex frame; with no match it is only logged.
            val info =
                "解析异常: $e, 数据：${StringUtils.toHex(packet.rawFrame)}"
            gimbal.logger.log(6, info)
            if (req != null) {
                val event = ResponseEvent(req.device, req.tag, req.mode, if (req.isSet) {
                    1
                } else {
                    2
                }, false)
                event.error = Throwable(info, e)
                dispatchEvent(null, event)
            }
        }
    }

    private fun dispatchPacket(packet: GimbalPacket, option: Int, req: Request2?) {
        val rawBytes = packet.rawFrame
        val data = packet.dataBytes
        when (packet.typeFlags) {
            0x01 -> {
                // Length 0x72 reports its first byte as event 102 and is answered at once through
                // writeCommand3 with 4, the same length field and a zero byte.
                if (packet.lengthField == 0x72) {
                    val value = data[0].toInt()
                    val event = ResponseEvent(device, 102, 1, value)
                    event.setRaw(rawBytes)
                    dispatchEvent(null, event)

                    requestSender.writeCommand3(
                        device,
                        4,
                        packet.lengthField,
                        0.toByte()
                    )
                }
            }
            0x03 -> {
                // Without a matching task this acknowledgment emits nothing and changes no cache.
                if (req != null) {
                    // Modes 77, 78 and 79 reply with the option and value 0. Other modes report
                    // success from a status byte: data[0] == 0 for length 0x38, data[1] == 0 for
                    // 0x5D, and plain success for any other length.
                    val event = if (req.mode == 77
                        || req.mode == 79
                        || req.mode == 78
                    ) {
                        createResponseEvent(req, GimbalParam(option, 0))
                    } else {
                        when (packet.lengthField) {
                            0x38 -> {
                                ResponseEvent(
                                    device,
                                    req.tag,
                                    req.mode,
                                    1,
                                    data[0].toInt() == 0
                                )
                            }
                            0x5D -> {
                                ResponseEvent(
                                    device,
                                    req.tag,
                                    req.mode,
                                    1,
                                    data[1].toInt() == 0
                                )
                            }
                            else -> {
                                ResponseEvent(
                                    device,
                                    req.tag,
                                    req.mode,
                                    1,
                                    true
                                )
                            }
                        }
                    }
                    event.setRaw(rawBytes)
                    dispatchEvent(req, event)
                    // Runs after the event is dispatched and copies the request's extras into the
                    // cache, so cached values follow what was set.
                    updateCacheFromTask(req)
                }
            }
            0x04 -> {
                // When an option byte exists it is dropped, with payloadLength as the exclusive
                // end. Example: payload [0x7F, 0x01, 0x02] with payloadLength 3 gives realData
                // [0x01, 0x02].
                val realData = if (option == -1) {
                    data
                } else {
                    data.copyOfRange(1, packet.payloadLength)
                }
                // The whole payload is read as one integer and cached under (length field, option)
                // before the length branch runs, so every 0x04 reply reaches the cache even where
                // the branch below ignores value.
                val value = readInt(*realData)
                cache.updateCache(packet.lengthField, option, value)
                when (packet.lengthField) {
                    0x04 -> {
                        handleWifiState(req, realData, rawBytes)
                    }
                    0x0B -> {
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                "",
                                19,
                                2,
                                true,
                                realData
                            ).setRaw(rawBytes))
                    }
                    0x0F -> { // 键盘固件版本
                        handleFirmwareList(req, realData, rawBytes)
                    }
                    0x15 -> {
                        dispatchEvent(null, ResponseEvent(device, 39, 0).setRaw(rawBytes))
                    }
                    0x17 -> { // 键盘支持的相机
                        handleCameraIds(req, realData, rawBytes)
                    }
                    0x18 -> {
                        handleCameraInfo(req, realData, rawBytes)
                    }
                    0x14 -> { // 当前相机
                        // Bytes 0-1 are the current camera; it is cached even when no request
                        // matched.
                        val currentCamera = readInt(realData[0], realData[1])
                        cache.currentCamera = currentCamera
                        if (req != null) {
                            dispatchEvent(
                                req,
                                createResponseEvent(req, currentCamera).setRaw(rawBytes))
                        }
                    }
                    0x23, 0x25 -> {
                        handleTimelapseRange(req, packet.lengthField, realData, rawBytes)
                    }
                    0x26 -> {
                        // Byte 0 names the firmware type and bytes 1-2 the version; an unknown
                        // type is neither cached nor answered.
                        val version = readInt(realData[1], realData[2])
                        val type = Firmware.parseType(realData[0].toInt())
                        if (type != null) {
                            val firmwareVersion = FirmwareVersion(type, version)
                            cache.setFirmwareVersion(firmwareVersion) // 缓存固件版本
                            if (req != null) {
                                dispatchEvent(
                                    req, createResponseEvent(req, firmwareVersion)
                                        .setSubId(type.value)
                                        .setRaw(rawBytes))
                            }
                        }
                    }
                    0x3E -> {
                        handleCustomMotorStrength(req, realData, rawBytes)
                    }
                    0x40 -> {
                        handleKnobControlType(req, realData, rawBytes)
                    }
                    0x47 -> {
                        handleFrames(req, realData, rawBytes)
                    }
                    0x51 -> {
                        handleTimelapsePhotography(req, realData, rawBytes)
                    }
                    0x21 -> { // 解析固件信息
                        handleFirmwareInfo(req, realData, rawBytes)
                    }
                    else -> {
                        // 用户参数或系统参数的响应
                        if (req != null) {
                            // Modes 77, 78 and 79 store the value as a system parameter keyed by
                            // mode and option before replying.
                            when (req.mode) {
                                77, 79, 78 -> {
                                    // 设置了参数更新缓存
                                    cache.setSysParam(req.mode, option, value)
                                    dispatchEvent(
                                        req,
                                        createResponseEvent(req, GimbalParam(option, value)).setRaw(rawBytes))
                                }
                                16 -> {
                                    // Mode 16 answers from the cached supported camera type and
                                    // sends nothing when that cache is empty.
                                    cache.keyboardSupportCameraType?.apply {
                                        dispatchEvent(
                                            req, createResponseEvent(req, this).setRaw(rawBytes)
                                        )
                                    }
                                }
                                else -> {
                                    // Length 0x19, and length 0x1F with option 0x7F, reply with
                                    // Bluetooth and gimbal firmware versions; any other length
                                    // replies with the plain integer.
                                    val data = if (packet.lengthField == 0x19) {
                                        FirmwareVersion(Firmware.Type.BLUETOOTH, value)
                                    } else if (packet.lengthField == 0x1F && option == 0x7F) {
                                        FirmwareVersion(Firmware.Type.GIMBAL, value)
                                    } else {
                                        value
                                    }
                                    dispatchEvent(
                                        req, createResponseEvent(req, data).setRaw(rawBytes))
                                }
                            }
                        }
                    }
                }
            }
            0x00 -> {
                // These branches use the payload as received, with no option byte stripped.
                when (packet.lengthField) {
                    0x04 -> {
                        handleWifiState(req, data, rawBytes)
                    }
                    0x16 -> { // 键盘按键状态
                        handleKeyState(data, rawBytes)
                    }
                    0x18 -> {
                        handleCameraInfo(req, data, rawBytes)
                    }
                    0x1E -> { // 云台状态
                        handleGimbalState(data, rawBytes)
                    }
                    0x24 -> { // 延时录影的状态
                        handleTimelapseVariable(data, rawBytes)
                    }
                    0x3C -> {
                        // Forwards byte 0 unchanged as event 45.
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                45,
                                0,
                                data[0]
                            ).setRaw(rawBytes))
                    }
                    0x40 -> {
                        handleKnobControlType(req, data, rawBytes)
                    }
                    0x4F -> {
                        // Forwards the first two bytes as signed ints in event 88; length 0x5D
                        // below does the same as event 95.
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                88,
                                0,
                                intArrayOf(
                                    data[0].toInt(),
                                    data[1].toInt()
                                )
                            ).setRaw(rawBytes)
                        )
                    }
                    0x50 -> {
                        handleJoystickOrShutter(data, rawBytes)
                    }
                    0x5A -> {
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                94,
                                0,
                                data[0].toInt()
                            ).setRaw(rawBytes))
                    }
                    0x5D -> {
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                95,
                                0,
                                intArrayOf(
                                    data[0].toInt(),
                                    data[1].toInt()
                                )
                            ).setRaw(rawBytes))
                    }
                    0x61 -> {
                        dispatchEvent(
                            null, ResponseEvent(
                                device, 99, 0, data[0].toInt()
                            ).setRaw(rawBytes)
                        )
                    }
                    0x62 -> {
                        dispatchEvent(
                            null, ResponseEvent(
                                device,
                                100,
                                0,
                                data[0].toInt()
                            ).setRaw(rawBytes)
                        )
                    }
                }
            }
        }
    }

    /**
     * Turns successive pressed and released samples into click events (type 47). The first pressed
     * sample records the time; a later pressed sample more than 1500 ms after it emits one long
     * press and marks it reported. A release emits a short click only if a press was seen and no
     * long press was reported, then resets. Example: pressed at t=0 and t=1600 gives a long press
     * at 1600 and nothing on release; pressed at t=0 and released at t=300 gives one click. A long
     * press is only noticed when another sample arrives.
     */
    private fun updateKeyClick(detector: KeyClickDetector, pressed: Boolean) {
        if (pressed) {
            if (detector.pressStartTime == 0L) {
                detector.pressStartTime = System.currentTimeMillis()
            } else {
                if (!detector.isLongPressReported
                    && System.currentTimeMillis() - detector.pressStartTime > 1500
                ) {
                    detector.isLongPressReported = true
                    dispatchEvent(
                        null,
                        ResponseEvent(
                            device,
                            47,
                            0,
                            KeyClick(detector.keyType, true)
                        ),
                    )
                }
            }
        } else {
            if (detector.pressStartTime > 0 && !detector.isLongPressReported) {
                dispatchEvent(
                    null,
                    ResponseEvent(
                        device,
                        47,
                        0,
                        KeyClick(detector.keyType)
                    ),
                )
            }
            detector.isLongPressReported = false
            detector.pressStartTime = 0L
        }
    }

    /**
     * Keys of the form userParam#N set user parameter N, with the value cast to Int; a suffix that
     * isn't a number is skipped. Any other key is matched by name against the cache object's
     * declared fields through reflection and written with the raw value; exceptions, such as a
     * value of the wrong type, are swallowed without a log entry, and keys matching no field
     * change nothing.
     */
    private fun updateCacheFromTask(req: Request2) {
        req.extras.entries.forEach { data ->
            // 用户参数更新缓存
            if (data.key.startsWith("userParam#")) {
                data.key.replace("userParam#", "").toIntOrNull()?.apply {
                    gimbal.logger.log(
                        3,
                        "更新用户参数缓存：paramId = $this, value = ${data.value}"
                    )
                    cache.setUserParam(this, data.value as Int)
                }
            } else { // 其他遍历设置到缓存中
                try {
                    val fs = cache.javaClass.declaredFields
                    for (f in fs) {
                        f.isAccessible = true
                        if (data.key == f.name) {
                            try {
                                gimbal.logger.log(
                                    3,
                                    "更新缓存：${f.name} = ${data.value}"
                                )
                                f.set(cache, data.value)
                            } catch (e: Exception) {
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Both lengths carry pitch in bytes 0-1 and course in bytes 2-3: total points for 0x23 and
     * angle ranges for 0x25. The reply builds TimelapsePhotography with the course value first.
     */
    private fun handleTimelapseRange(req: Request2?, cmd: Int, data: ByteArray, rawBytes: ByteArray) {
        val value1 = readInt(data[0], data[1])
        val value2 = readInt(data[2], data[3])
        when (cmd) {
            0x23 -> {
                cache.timelapsePhotographyPitchTotalPoints = value1
                cache.timelapsePhotographyCourseTotalPoints = value2
            }
            0x25 -> {
                cache.timelapsePhotographyPitchAngleRange = value1
                cache.timelapsePhotographyCourseAngleRange = value2
            }
        }
        if (req != null) {
            dispatchEvent(
                req,
                createResponseEvent(req, TimelapsePhotography(value2, value1)).setRaw(rawBytes))
        }
    }

    private fun handleGimbalState(data: ByteArray, rawBytes: ByteArray) {
        // Byte 0's low four bits are the status, and values above 3 become -1; bit 7 is the
        // timelapse flag. Example: byte 0 = 0x85 gives status 5, reported as -1, and flag 1.
        val status = (data[0].toInt() and 0xF).toByte()
        val statusAk: Byte = if (status <= 3) status else -1
        val press = data[7].toInt() and 0xFF
        // Angles arrive in hundredths, so a raw 1234 becomes 12.34; byte 7 is read unsigned.
        val roll = readInt(data[1], data[2]) / 100f
        val pitch = readInt(data[3], data[4]) / 100f
        val yaw = readInt(data[5], data[6]) / 100f
        val tk = (data[0].toInt() shr 7) and 0x01
        // The timelapse flag is cached on every report, even when no event follows.
        cache.timelapsePhotographyState = tk
        val state = GimbalState(statusAk.toInt(), yaw, pitch, roll, press, tk)
        // An event fires only when the new state is not equal to the cached one, so repeated
        // identical reports are silent.
        if (state != cache.gimbalState) { // 如果状态发生变化
            dispatchEvent(null,
                ResponseEvent(device, 48, 0, state).setRaw(rawBytes))
            cache.gimbalState = state
        }
    }

    private fun handleCameraInfo(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // Byte 0 is the brand, bytes 1-2 the model and byte 3 the mode; all three are cached, then
        // sent as the request's reply or, with no request, as event 49.
        val key = readInt(data[1], data[2])
        cache.cameraBrand = data[0].toInt()
        cache.cameraModel = key
        cache.cameraMode = data[3].toInt()
        val info = CameraMode(key, data[3].toInt(), data[0].toInt())
        if (req != null) {
            dispatchEvent(
                req,
                createResponseEvent(
                    req,
                    info
                ).setRaw(rawBytes)
            )
        } else {
            dispatchEvent(
                null,
                ResponseEvent(
                    device,
                    49,
                    0,
                    info
                ).setRaw(rawBytes)
            )
        }
    }

    /**
     * 键盘上摇杆、五维开关和快门的数据
     */
    private fun handleJoystickOrShutter(data: ByteArray, rawBytes: ByteArray) {
        val fun1 = data[0].toInt() and 0xFF
        when (fun1) {
            // Function 5 only stamps the time and falls through to the generic event below; its
            // release is synthesized in handlePacket.
            5 -> {
                keyFiveTime = System.currentTimeMillis()
            }
            7 -> {
                // Every function 7 packet refreshes lastJoystickTime; only the first of a push
                // sets the push state and registers with the timer.
                lastJoystickTime = System.currentTimeMillis()
                if (!state.isJoystickPushing) {
                    state.isJoystickPushing = true
                    autoStopTimer.addUser("JoystickAction")
                }
                // Without a communicator or its config the packet is dropped with no event, after
                // the push state has already been updated.
                val communicator = gimbal.communicator ?: return
                val config = communicator.config() ?: return
                val threshold: Int
                // For the first 2000 ms of a push threshold index 0 applies; after that the push
                // is long and index 1 applies until stopJoystick resets it.
                if (joystickLongPressed) {
                    threshold = config.joystickSelectionEventThreshold[1]
                } else {
                    if (joystickStartTime == 0L) {
                        joystickStartTime = System.currentTimeMillis()
                    }
                    // 判断是否长按
                    if (System.currentTimeMillis() - joystickStartTime > 2000) {
                        joystickLongPressed = true
                    }
                    threshold = config.joystickSelectionEventThreshold[0]
                }
                // Zero deflection on both axes ends the push at once instead of waiting for the
                // timer.
                if (data[1].toInt() == 0 && data[2].toInt() == 0) {
                    stopJoystick()
                    return
                } else {
                    // 至少大于一定的时间才进行发送
                    if (System.currentTimeMillis() - lastJoystickEventTime >= threshold
                        && (abs(data[1].toInt()) > 40 || abs(data[2].toInt()) > 40)
                    ) {
                        // Reached only when at least threshold ms have passed since the last
                        // direction event and one axis exceeds 40 in magnitude; otherwise control
                        // falls through to the generic KeyFunction 7 event with the raw axis
                        // bytes.
                        lastJoystickEventTime = System.currentTimeMillis()
                        // 选取偏移量较大的参数上报
                        val direction: Int = if (abs(data[1].toInt()) > abs(data[2].toInt())) {
                            if (data[1] > 0) 4 else 3
                        } else {
                            if (data[2] > 0) 1 else 2
                        }
                        dispatchEvent(
                            null,
                            ResponseEvent(
                                device,
                                89,
                                0,
                                KeyFunction(
                                    2147483646,
                                    byteArrayOf(direction.toByte(), 0)
                                )
                            )
                        )
                        return
                    }
                }
            }
            9 -> {
                // Only the first packet of a burst emits the start event; later ones just refresh
                // the time the timer checks, and none reach the generic event.
                lastContinuousShootTime = System.currentTimeMillis()
                if (!state.isContinuousShooting) {
                    state.isContinuousShooting = true
                    autoStopTimer.addUser("ContinuousShooting")
                    gimbal.logger.log(3, "开始连拍")
                    dispatchEvent(
                        null, ResponseEvent(
                            device, 89, 0, KeyFunction(
                                fun1, byteArrayOf(1, 0)
                            )
                        ).setRaw(rawBytes))
                }
                return
            }
            else -> {}
        }
        // Reached by every other function, by function 5, and by function 7 packets not turned
        // into a direction event; bytes 1-2 go out as data.
        dispatchEvent(
            null, ResponseEvent(
                device, 89, 0, KeyFunction(
                    fun1, byteArrayOf(data[1], data[2])
                )
            ).setRaw(rawBytes))
    }

    private fun readInt(vararg data: Byte): Int {
        // Single place for byte-to-int conversion, so a change to the flag passed here changes how
        // every multi-byte field in this parser is decoded.
        return GimbalCommandUtils.bytesToInt(false, *data)
    }

    private fun stopJoystick() {
        // Clears the push state and long-press timing so the next push starts with threshold index
        // 0, then emits KeyFunction 7 with (0, 0) as the release.
        state.isJoystickPushing = false
        joystickLongPressed = false
        joystickStartTime = 0
        autoStopTimer.removeUser("JoystickAction")
        dispatchEvent(
            null, ResponseEvent(
                device, 89, 0, KeyFunction(
                    7, byteArrayOf(0, 0)
                )
            )
        )
    }

    private fun handleCustomMotorStrength(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // Byte 0 is the index; the three 2-byte values come from bytes 1-2, 5-6 and 3-4, in that
        // argument order.
        val strength = CustomMotorStrength(
            data[0].toInt(),
            readInt(data[1], data[2]),
            readInt(data[5], data[6]),
            readInt(data[3], data[4])
        )
        // The map is created on first use and kept across reports.
        if (cache.customMotorStrengths == null) {
            cache.customMotorStrengths = SparseArray()
        }
        if (req != null) {
            // A request with option -1 stores the result under -1 instead of the index read from
            // the payload.
            val index = if (req.option == -1) {
                -1
            } else {
                strength.index
            }
            cache.customMotorStrengths!!.put(index, strength)
            dispatchEvent(
                req,
                createResponseEvent(req, strength).setRaw(rawBytes))
        } else {
            cache.customMotorStrengths!!.put(strength.index, strength)
        }
    }

    /**
     * 键盘状态处理
     */
    private fun handleKeyState(data: ByteArray, rawBytes: ByteArray) {
        // Key state reports from series 7 devices are ignored entirely.
        if (device.properties.series == 7) {
            return
        }
        val state = KeyState()
        // Key bits are active low: a cleared bit means pressed. Example: byte 0 = 0x5F has bit
        // 0x20 clear and bits 0x10 and 0x40 set, so the record key counts as pressed and the
        // control and knob keys do not.
        state.isRecKeyPressed = (data[0].toInt() and 0x20) == 0
        state.isSwitchScreenKeyPressed = (data[0].toInt() and 0x02) == 0
        state.isModeKeyPressed = (data[0].toInt() and 0x02) == 0
        state.isControlKeyPressed = (data[0].toInt() and 0x10) == 0
        state.isKnobKeyPressed = (data[0].toInt() and 0x40) == 0
        state.joystickPitchValue = readInt(
            data[2], data[3]
        )
        state.joystickCourseValue = readInt(
            data[4], data[5]
        )
        state.knobSpeed = readInt(data[6], data[7])
        state.joystickAngle = readInt(data[8], data[9])
        // 判断点击情况
        updateKeyClick(recKeyDetector, state.isRecKeyPressed)
        updateKeyClick(switchScreenDetector, state.isSwitchScreenKeyPressed)
        updateKeyClick(modeDetector, state.isModeKeyPressed)
        updateKeyClick(controlDetector, state.isControlKeyPressed)
        updateKeyClick(knobDetector, state.isKnobKeyPressed)
        var knobDirectionKE = knobDirection(state, data)
        updateZoomState(knobDirectionKE, state.knobSpeed)
        // lastKeyState starts null, so the first report always produces an event.
        if (state != lastKeyState) { // 如果状态发生变化
            dispatchEvent(null,
                ResponseEvent(device, 44, 0, state).setRaw(rawBytes))
            lastKeyState = state
        }
    }

    // 根据旋钮速度、按键位和用户参数10得出旋钮方向（0、1、2）
    private fun knobDirection(state: KeyState, data: ByteArray): Int {
        // Result starts at 2. A non-zero knob speed decides alone: positive gives 1, negative
        // keeps 2. With speed 0, bit 0x04 clear gives 1; bit 0x04 set and 0x08 clear keeps 2; both
        // set give 0 unless bit 0x02 is clear and user parameter 10 (p) is cached. Then pitch v
        // decides: v > 0 with p == 0, or v < 0 with p > 0, gives 1; v == 0, or v < 0 with p < 0,
        // or v > 0 with p < 0, gives 0; v > 0 with p > 0, or v < 0 with p == 0, keeps 2.
        var knobDirectionKE = 2
        if (state.knobSpeed != 0) {
            if (state.knobSpeed > 0) {
                knobDirectionKE = 1
            }
        } else {
            if ((data[0].toInt() and 0x04) != 0) {
                if ((data[0].toInt() and 0x08) != 0) {
                    if ((data[0].toInt() and 0x02) == 0 && cache.getUserParam(10) != null) {
                        if (state.joystickPitchValue > 0 && cache.getUserParam(10) == 0) {
                            knobDirectionKE = 1
                        } else {
                            if (state.joystickPitchValue < 0 && cache.getUserParam(10)!! > 0) {
                                knobDirectionKE = 1
                            } else if (state.joystickPitchValue >= 0 || cache.getUserParam(10) != 0) {
                                if (state.joystickPitchValue > 0) {
                                    if (cache.getUserParam(10)!! <= 0) {
                                        knobDirectionKE = 0
                                    }
                                } else {
                                    knobDirectionKE = 0
                                }
                            }
                        }
                    } else {
                        knobDirectionKE = 0
                    }
                }
            } else {
                knobDirectionKE = 1
            }
        }
        return knobDirectionKE
    }

    private fun handleFirmwareInfo(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // Bytes 2-3 are the gimbal version, bytes 4-9 a six-byte model string and bytes 14 onward
        // the device name, both decoded as UTF-8; bytes 0-1 and 10-13 are not read. Version, name
        // and DeviceInfo are cached even without a request.
        val version = readInt(data[2], data[3])
        cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.GIMBAL, version))
        val model = String(data.copyOfRange(4, 10), Charsets.UTF_8)
        val deviceName = String(data.copyOfRange(14, data.size), Charsets.UTF_8)
        cache.deviceName = deviceName
        cache.deviceInfo = DeviceInfo(deviceName, version, model)
        if (req != null) {
            dispatchEvent(
                req, createResponseEvent(req, cache.deviceInfo).setRaw(rawBytes))
        }
    }

    private fun handleFirmwareList(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // A length that is a multiple of 3 is a list of (type, 2-byte version) triples, each known
        // type cached. With more than one triple only the entry whose type equals the cached
        // keyboard firmware type answers the request, and none does if nothing matches; a single
        // triple answers directly. Any other non-zero length is one keyboard version from bytes
        // 0-1. Example: 6 bytes give two entries; 2 bytes give one keyboard version.
        if (data.isEmpty()) {
            return
        }
        if (data.size % 3 == 0) { // 数量是3的倍数
            var index = 0
            while (index < data.size) {
                val key = data[index]
                val type = Firmware.parseType(key.toInt())
                if (type != null) {
                    val firmwareVersion = FirmwareVersion(type, readInt(data[index + 1], data[index + 2]))
                    cache.setFirmwareVersion(firmwareVersion) // 缓存固件版本
                    if (req != null) {
                        if (data.size > 3) {
                            val keyboardFirmwareType = cache.keyboardFirmwareType
                            if (keyboardFirmwareType != null && keyboardFirmwareType.value.toInt() == key.toInt()) {
                                dispatchEvent(
                                    req, createResponseEvent(req, firmwareVersion).setRaw(rawBytes))
                            }
                        } else {
                            dispatchEvent(
                                req, createResponseEvent(req, firmwareVersion).setRaw(rawBytes))
                        }
                    }
                }
                index += 3
            }
        } else { // 单键盘固件
            val version = readInt(data[0], data[1])
            val firmwareVersion = FirmwareVersion(Firmware.Type.KEYBOARD, version)
            cache.setFirmwareVersion(firmwareVersion) // 缓存固件版本
            if (req != null) {
                dispatchEvent(
                    req, createResponseEvent(req, firmwareVersion).setRaw(rawBytes))
            }
        }
    }

    /**
     *  键盘支持的相机
     */
    private fun handleCameraIds(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        if (data.isEmpty()) {
            return
        }
        // The payload is a run of groups: type byte, count byte, then count id bytes. Each id is
        // its unsigned byte plus a base chosen by type. Example: [3, 2, 0x05, 0xFF] gives type 3
        // with [1005, 1255]. A repeated type replaces the earlier group.
        val cameraIdGroups = SparseArray<IntArray>()
        val bb = ByteBuffer.wrap(data)
        // The loop stops once two or fewer bytes remain; a count larger than the bytes left makes
        // the buffer read throw, which handlePacket catches.
        while (bb.remaining() > 2) {
            val cameraType = bb.get().toInt() and 0xFF
            val size = bb.get().toInt() and 0xFF
            val ints = ByteArray(size)
            bb[ints]
            val start = when (cameraType) {
                2 -> {
                    5000
                }
                3 -> {
                    1000
                }
                4 -> {
                    2000
                }
                5 -> {
                    3000
                }
                else -> {
                    cameraType * 1000
                }
            }
            val cameraIds = IntArray(size)
            for (i in 0 until size) {
                cameraIds[i] = start + (ints[i].toInt() and 0xFF)
            }
            cameraIdGroups.put(cameraType, cameraIds)
        }
        if (cache.keyboardSupportCameraIds == null) {
            cache.keyboardSupportCameraIds = SparseArray()
        }
        // The whole map is replaced by the newly parsed groups on each reply.
        cache.keyboardSupportCameraIds = cameraIdGroups
        if (req != null) {
            dispatchEvent(
                req, createResponseEvent(req, cameraIdGroups).setRaw(rawBytes))
        }
    }

    private fun handleWifiState(
        req: Request2?,
        realData1: ByteArray,
        rawBytes: ByteArray
    ) {
        // A first byte of 0 needs nothing more; otherwise bytes 1-2 are a 2-byte value and the
        // rest is passed on as bytes, and a payload under 3 bytes is dropped with no event.
        val wifiState = if (realData1[0].toInt() == 0) {
            KeyboardWifiState(realData1[0], 0)
        } else {
            if (realData1.size < 3) {
                return
            }
            KeyboardWifiState(
                realData1[0], readInt(realData1[1], realData1[2]),
                realData1.copyOfRange(3, realData1.size)
            )
        }
        if (req != null) {
            dispatchEvent(
                req,
                createResponseEvent(req, wifiState).setRaw(rawBytes))
        } else {
            dispatchEvent(
                null,
                ResponseEvent(
                    device,
                    18,
                    0,
                    wifiState
                ).setRaw(rawBytes))
        }
    }

    private fun handleKnobControlType(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // Byte 0 is cached, then sent as the request's reply or, with no request, as event 51.
        cache.knobControlType = data[0].toInt()
        if (req != null) {
            dispatchEvent(
                req, createResponseEvent(req, data[0].toInt()).setRaw(rawBytes))
        } else {
            dispatchEvent(
                null, ResponseEvent(
                    device,
                    51,
                    0,
                    data[0].toInt()
                ).setRaw(rawBytes))
        }
    }

    private fun handleTimelapsePhotography(req: Request2?, data: ByteArray, rawBytes: ByteArray) {
        // Values go only to a matching request; nothing is cached or reported otherwise.
        val info = TimelapsePhotography(readInt(data[0], data[1]), readInt(data[2], data[3]))
        if (req != null) {
            dispatchEvent(
                req, createResponseEvent(req, info).setRaw(rawBytes))
        }
    }

    private fun handleTimelapseVariable(data: ByteArray, rawBytes: ByteArray) {
        // Each quantity is a 2-byte pair with pitch before course: points at 0-3, current angles
        // at 4-7, physical angles at 8-11 and remaining times at 12-15. Photo counts at 16-19 are
        // read only when the payload has at least 20 bytes, otherwise they keep their initial
        // values.
        val variable = TimelapsePhotographyVariable()
        variable.courseCurrentPoint = readInt(data[2], data[3])
        variable.pitchCurrentPoint = readInt(data[0], data[1])
        variable.courseCurrentAngle = readInt(data[6], data[7])
        variable.pitchCurrentAngle = readInt(data[4], data[5])
        variable.coursePhysicsAngle = readInt(data[10], data[11])
        variable.pitchPhysicsAngle = readInt(data[8], data[9])
        variable.courseRemainTime = readInt(data[14], data[15])
        variable.pitchRemainTime = readInt(data[12], data[13])
        if (data.size >= 20) {
            variable.photosTaken = readInt(data[16], data[17])
            variable.photosTotal = readInt(data[18], data[19])
        }
        // Points and angles are cached; remaining times and photo counts go only into the event.
        cache.timelapsePhotographyPitchCurrentPoint = variable.pitchCurrentPoint
        cache.timelapsePhotographyCourseCurrentPoint = variable.courseCurrentPoint
        cache.timelapsePhotographyPitchCurrentAngle = variable.pitchCurrentAngle
        cache.timelapsePhotographyCourseCurrentAngle = variable.courseCurrentAngle
        cache.timelapsePhotographyPitchPhysicsAngle = variable.pitchPhysicsAngle
        cache.timelapsePhotographyCoursePhysicsAngle = variable.coursePhysicsAngle
        dispatchEvent(
            null,
            ResponseEvent(device, 46, 0, variable).setRaw(rawBytes))
    }

    override fun onParse(data: ByteArray) {
        // Frames reach handlePacket only through the splitter's callback, never straight from this
        // call.
        splitter.parseBytes(data)
    }
}
