/*
 * Turns raw bytes from a gimbal connection into typed response events and updates to the shared
 * parameter cache. Incoming bytes go through onParse to a ChecksumFrameSplitter, which hands each
 * complete frame to handleFrame. handleFrame routes the frame on its first four bytes to a
 * handler. Handlers that answer a request first check that the request processor's current task is
 * a SetRequest2 whose tag matches the frame header in isResponseMatch, then cache the decoded
 * value and dispatch an event tied to that request. Status, key and camera frames are dispatched
 * with no request. Key, long-press and zoom-init state lives in fields of this parser between
 * frames.
 */
package com.telnevia.lib.gimbal.parse

import android.util.Log
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.CameraMode
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.data.KeyClick
import com.telnevia.lib.gimbal.data.KeyState
import com.telnevia.lib.gimbal.data.KeyboardWifiState
import com.telnevia.lib.gimbal.data.TimelapsePhotography
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.SetRequest2
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

class ResponseParser(gimbal: Gimbal, device: GimbalDevice) : BaseParser(gimbal, device) {
    /**
     * Reassembles frames from arbitrary chunks of bytes, so one frame may span several onParse
     * calls.
     */
    private val splitter = ChecksumFrameSplitter(gimbal)
    /**
     * Time in milliseconds when the record key was first seen held; 0 means it is not currently
     * held.
     */
    private var keyDownTime: Long = 0
    /**
     * Set once the long-press event has fired for the current hold, so it is sent only once and no
     * short click follows on release.
     */
    private var longPress = false

    init {
        // start() is inherited from BaseParser; the splitter callback below is what links split
        // frames to handleFrame.
        start()
        splitter.callback = object : Splitter.SplitterCallback<ByteArray> {
            override fun onSuccess(cmd: ByteArray) {
                handleFrame(cmd)
            }

            override fun onError(error: String) {
                gimbal.logger.log(Log.ERROR, error)
            }
        }
    }

    /**
     * Frames are told apart by the hex text of their first four bytes. Most cases return from a
     * dedicated handler that dispatches on its own. The few that build an event inline fall
     * through to the single dispatchEvent at the end with no request attached.
     */
    private fun handleFrame(data: ByteArray) {
        try {
            // toHex spaces the bytes, and trim drops surrounding whitespace so the text compares
            // equal to the literals below. Example: bytes A5 5A 03 10 give "A5 5A 03 10".
            val cmd = StringUtils.toHex(byteArrayOf(data[0], data[1], data[2], data[3])).trim()
            val event = when (cmd) {
                "A5 5A 03 99" -> {
                    handleStatusPacket(data)
                    return
                }
                "A5 5A 03 10" -> {
                    // The payload skips the 5-byte header and the 2 trailing bytes. A 14-byte
                    // frame gives bytes 5..11, which is 7 bytes.
                    handleGimbalState(data.copyOfRange(5, data.size - 2), data)
                    return
                }
                "A5 5A 00 10" -> {
                    handleKeyState(data.copyOfRange(5, data.size - 2), true, data)
                    return
                }
                "A5 5A 06 01" -> {
                    handleCameraType(data)
                    return
                }
                "A5 5A 03 0E" -> {
                    handleCacheUpdate(cmd, data)
                    return
                }
                "A5 5A 03 40" -> {
                    handleJoystickSetting(cmd, data)
                    return
                }
                "A5 5A 03 06" -> {
                    handleSysParam(cmd, data)
                    return
                }
                "A5 5A 03 45" -> ResponseEvent(device, 47, 0, KeyClick(4, false)).setRaw(data)
                "A5 5A 03 46" -> ResponseEvent(device, 47, 0, KeyClick(1, false)).setRaw(data)
                "A5 5A 03 48" -> {
                    handleKeyboardCameraType(cmd, data)
                    return
                }
                "A5 5A 01 11" -> {
                    handleFirmwareVersion(cmd, data)
                    return
                }
                "A5 5A 03 12" -> {
                    handleStringResponse(cmd, data.copyOfRange(5, data.size - 2))
                    return
                }
                "A5 5A 03 70" -> {
                    handleTimelapse(cmd, data)
                    return
                }
                "A5 5A 04 02" -> {
                    handleKeyboardWifi(cmd, data)
                    return
                }
                "A5 5A 04 04" -> ResponseEvent(device, null, 19, 2, true, data.copyOfRange(5, data.size - 2)).setRaw(data)
                "A5 5A 05 01" -> {
                    handleKey(data)
                    return
                }
                "A5 5A 03 49" -> {
                    resetInitDone()
                    return
                }
                "A5 5A 04 06" -> {
                    // Only a zero status byte produces an event; any other value drops the frame
                    // silently.
                    if (data[5].toInt() != 0) return
                    ResponseEvent(device, 36, 0).setRaw(data)
                }
                "A5 5A 10 00" -> {
                    handleBluetoothVersion(cmd, data)
                    return
                }
                "A5 5A 11 04" -> {
                    handleAckWithByte(cmd, data)
                    return
                }
                "A5 5A 10 01" -> {
                    handleAck(cmd, data)
                    return
                }
                "55 AA 05 03" -> {
                    handleSimpleAck(cmd, data)
                    return
                }
                "A5 5A 11 01" -> ResponseEvent(device, 74, 0, data[5]).setRaw(data)
                "A5 5A 11 03" -> ResponseEvent(device, 75, 0, data[5]).setRaw(data)
                "A5 5A 11 02" -> ResponseEvent(device, 76, 0, data[5]).setRaw(data)
                "A5 5A 03 56" -> {
                    handleRequestResponse(cmd, data)
                    return
                }
                else -> return
            }
            dispatchEvent(null, event)
        } catch (e: Exception) {
            gimbal.logger.log(Log.ERROR, "解析异常: $e, 数据：${StringUtils.toHex(data)}", e)
        }
    }

    /**
     * Maps the command of the pending request to the header its response carries and compares it with the received one.
     */
    private fun isResponseMatch(requestCmd: String, responseCmd: String, value: Int?): Boolean {
        // Most branches rewrite the request header into the response header and keep the rest. The
        // "A5 5A 02 0D" style headers are 11 characters long, so substring(11) carries the
        // request's trailing arguments over unchanged. Example: "A5 5A 02 0D 05" becomes "A5 5A 03
        // 0E 05".
        var expected = requestCmd
        if (GimbalCommandUtils.appendHexArg("A5 5A 00 40", 7) == expected || GimbalCommandUtils.appendHexArg("A5 5A 00 40", 6) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 03 40", 6)
        } else if (expected.startsWith("A5 5A 02 0D") || expected.startsWith("A5 5A 02 0E")) {
            expected = "A5 5A 03 0E" + expected.substring(11)
        } else if (expected.startsWith("A5 5A 00 06") || expected.startsWith("A5 5A 00 08") ||
            expected.startsWith("A5 5A 02 08") || expected.startsWith("A5 5A 01 08") ||
            expected.startsWith("A5 5A 00 06") || expected.startsWith("A5 5A 02 06") ||
            expected.startsWith("A5 5A 01 06")
        ) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 03 06", null)
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 03 47", 0) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 03 48", null)
        } else if (GimbalCommandUtils.appendHexArg("55 AA 01 10", 31) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 01 11", null)
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 00 12", null) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 03 12", null)
        } else if (expected.startsWith("A5 5A 02 70") || expected.startsWith("A5 5A 00 70")) {
            // In protocol type 0, the timelapse response is matched on the sub-command byte from
            // the frame. In other protocols it is matched on the request's own trailing arguments.
            expected = if (device.properties.protocolType == 0) {
                GimbalCommandUtils.appendHexArg("A5 5A 03 70", value)
            } else {
                "A5 5A 03 70" + expected.substring(11)
            }
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 04 01", 255) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 04 02", null)
        } else if ("A5 5A 04 03" == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 04 04", null)
        } else if (GimbalCommandUtils.appendHexArg("55 AA 05 02", 15) == expected) {
            expected = GimbalCommandUtils.appendHexArg("55 AA 05 03", value)
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 10 01", 0) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 10 01", value)
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 10 00", 0) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 10 00", value)
        } else if (GimbalCommandUtils.appendHexArg("A5 5A 03 55", null) == expected) {
            expected = GimbalCommandUtils.appendHexArg("A5 5A 03 56", null)
        }
        // The response side gets the frame's value appended the same way. So where a handler
        // passes a byte such as frame[5], that byte must agree with what the request expected.
        return expected == GimbalCommandUtils.appendHexArg(responseCmd, value)
    }

    /**
     * Dispatches only when status byte 5 equals 1. The version then comes from bytes 6 and 7 and
     * is cached before dispatch. Any other status leaves the request pending with no event.
     */
    private fun handleBluetoothVersion(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        val data = frame[5]
        if (singleRequest is SetRequest2) {
            if (isResponseMatch(singleRequest.reqTag, cmd, data.toInt())) {
                if (data == 0x01.toByte()) {
                    val version = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                    val value = FirmwareVersion(Firmware.Type.BLUETOOTH, version)
                    cache.setFirmwareVersion(value)
                    dispatchEvent(singleRequest, createResponseEvent(singleRequest, value).setRaw(frame))
                }
            }
        }
    }

    /**
     * Reads a 16-bit value from bytes 5 and 6 and caches it under the request mode before anything
     * is dispatched. A set request whose echo does not match is still cached but gets no event.
     */
    private fun handleSysParam(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest !is SetRequest2 || !isResponseMatch(singleRequest.reqTag, cmd, null)) return
        //update cache
        val value =
            GimbalCommandUtils.bytesToInt(false, frame[5], frame[6]).also { cache.updateCache(singleRequest.mode, it) }
        // A 10-byte frame (5 header, 3 data, 2 trailer) carries its own parameter index in byte 7,
        // read unsigned so 0xFF gives 255. Shorter or longer frames fall back to the request's
        // option.
        val param = if (frame.size == 10) frame[7].toUByte().toInt() else {
            singleRequest.option
        }
        val event = if (!singleRequest.isSet) {
            // Modes 77, 78 and 79 also go into the sys-param table and come back as GimbalParam.
            // Mode 20 comes back as the gimbal firmware version. Any other mode gets the bare
            // integer.
            when (singleRequest.mode) {
                77, 79, 78 -> {
                    cache.setSysParam(singleRequest.mode, param, value)
                    createResponseEvent(singleRequest, GimbalParam(param, value))
                }
                20 -> {
                    createResponseEvent(singleRequest, FirmwareVersion(Firmware.Type.GIMBAL, value))
                }
                else -> {
                    createResponseEvent(singleRequest, value)
                }
            }
        } else {
            // The leading 0 lines up with the request's expected response. Only an exact
            // three-byte echo confirms the set; anything else returns without dispatch.
            val array = byteArrayOf(0, frame[5], frame[6])
            if (!singleRequest.response.contentEquals(array)) return
            when (singleRequest.mode) {
                77, 79, 78 -> {
                    createResponseEvent(singleRequest, GimbalParam(param, 0))
                }
                else -> {
                    createResponseEvent(singleRequest, null)
                }
            }
        }
        dispatchEvent(singleRequest, event.setRaw(frame))
    }

    /**
     * The payload has the header and trailer already stripped by handleFrame. It is decoded as
     * UTF-8 and trimmed of whitespace before being cached under the request mode and returned.
     */
    private fun handleStringResponse(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest !is SetRequest2 || !isResponseMatch(singleRequest.reqTag, cmd, null)) return
        val str = String(frame, Charsets.UTF_8).trim()
        cache.updateCache(singleRequest.mode, str)
        dispatchEvent(singleRequest, createResponseEvent(singleRequest, str).setRaw(frame))
    }

    private fun handleCacheUpdate(cmd: String, frame: ByteArray) {
        // The value is read from bytes 7 and 8 before the request is matched. Byte 5 takes part in
        // matching through isResponseMatch.
        val value =
            GimbalCommandUtils.bytesToShort(false, *frame.copyOfRange(7, 9))
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, frame[5].toInt())) {
            //update cache
            cache.updateCache(singleRequest.mode, value.toInt())
            val event = if (singleRequest.isSet) {
                // For a set request, the two echoed bytes must equal the request's expected
                // response, or nothing is dispatched. The cache was already updated at this point.
                if (!singleRequest.response.contentEquals(frame.copyOfRange(7, 9))) return
                createResponseEvent(singleRequest, null)
            } else {
                createResponseEvent(singleRequest, value)
            }
            dispatchEvent(singleRequest, event.setRaw(frame))
        }
    }

    private fun handleJoystickSetting(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, frame[5].toInt())) {
            //update cache
            cache.setUserParam(10, frame[6].toInt())
            cache.setUserParam(11, frame[7].toInt())
            cache.setUserParam(12, frame[8].toInt())
            cache.setUserParam(13, frame[9].toInt())
            val event = if (singleRequest.isSet) {
                val array = byteArrayOf(frame[6], frame[7], frame[8], frame[9])
                if (!singleRequest.response.contentEquals(array)) return
                createResponseEvent(singleRequest, null)
            } else {
                // The argument order differs from the byte order in the frame; it follows
                // JoystickSetting's constructor as written.
                createResponseEvent(singleRequest, JoystickSetting(frame[7].toInt(), frame[9].toInt(), frame[6].toInt(), frame[8].toInt()))
            }
            dispatchEvent(singleRequest, event.setRaw(frame))
        }
    }

    /**
     * Needs at least 7 payload bytes; shorter payloads are ignored. Only a state that differs from
     * the cached one is dispatched, so repeated identical status frames raise no events.
     */
    private fun handleGimbalState(payload: ByteArray, frame: ByteArray) {
        if (payload.size < 7) return
        // The low nibble selects the install mode. Values above 3 are passed on as -1; for example
        // 0x25 gives 5, which becomes -1.
        val m = payload[0].toInt() and 0x0f
        val mode = GimbalCommandUtils.convertInstallMode(device, if (m > 3) -1 else m)
        // An eighth byte, read unsigned, carries the mixed-follow value, which is -1 when absent.
        val mixedFollow = if (payload.size > 7) payload[7].toUByte().toInt() else -1
        // Angles arrive as integers scaled by 100, so a decoded 1234 becomes 12.34 and -450
        // becomes -4.5.
        val pitch = GimbalCommandUtils.bytesToInt(false, payload[1], payload[2]) / 100f
        val course = GimbalCommandUtils.bytesToInt(false, payload[3], payload[4]) / 100f
        val roll = GimbalCommandUtils.bytesToInt(false, payload[5], payload[6]) / 100f
        val gimbalState = GimbalState(mode, roll, course, pitch, mixedFollow)
        if (gimbalState != cache.gimbalState) {
            dispatchEvent(null, ResponseEvent(device, 48, 0, gimbalState).setRaw(frame))
            cache.gimbalState = gimbalState
        }
    }

    private fun handleKeyboardWifi(cmd: String, frame: ByteArray) {
        // A frame that does not answer the current request is still reported. It goes out as an
        // unsolicited event with no request attached, rather than being dropped.
        val singleRequest = (gimbal.requestProcessor.currentTask as? SetRequest2)?.takeIf { isResponseMatch(it.reqTag, cmd, null) }
        val event = if (singleRequest != null) {
            val commandType = frame[5]
            val data = frame.copyOfRange(6, frame.size - 2)
            createResponseEvent(singleRequest, KeyboardWifiState(commandType, 0, data))
        } else {
            ResponseEvent(
                device, 18, 0, KeyboardWifiState(
                    frame[5], 0, frame.copyOfRange(6, frame.size - 2)
                )
            )
        }
        dispatchEvent(singleRequest, event.setRaw(frame))
    }

    /**
     * Confirms the request only when status byte 5 is 1. Other status values are ignored and the
     * request stays current.
     */
    private fun handleAck(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        val data = frame[5]
        if (singleRequest is SetRequest2) {
            if (isResponseMatch(singleRequest.reqTag, cmd, data.toInt()) && data == 0x01.toByte()) {
                dispatchEvent(singleRequest, createResponseEvent(singleRequest, null).setRaw(frame))
            }
        }
    }

    /**
     * Returns byte 5 as the response value without checking it.
     */
    private fun handleAckWithByte(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, null)) {
            dispatchEvent(singleRequest, createResponseEvent(singleRequest, frame[5]).setRaw(frame))
        }
    }

    private fun handleSimpleAck(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, frame[5].toInt())) {
            dispatchEvent(singleRequest, createResponseEvent(singleRequest, null).setRaw(frame))
        }
    }

    private var initDone = false
    /**
     * Clearing the flag makes the next status packet reapply its initial zoom values.
     */
    private fun resetInitDone() {
        initDone = false
    }

    /**
     * The button bits are active-low: a cleared bit means pressed. Example for series other than 6
     * with byte 0xDD: bit 1 is clear so mode is pressed, bit 5 is clear so record is pressed, and
     * bit 4 is set so control is released.
     */
    private fun handleKeyState(payload: ByteArray, cacheZoom: Boolean, frame: ByteArray) {
        val keyState = KeyState()

        // Series 6 swaps the bit positions of the mode and record keys.
        if (6 == device.properties.series) {
            keyState.isModeKeyPressed = payload[0].toInt() and (1 shl 5) == 0
            keyState.isRecKeyPressed = payload[0].toInt() and (1 shl 1) == 0
        } else {
            keyState.isModeKeyPressed = payload[0].toInt() and (1 shl 1) == 0
            keyState.isRecKeyPressed = payload[0].toInt() and (1 shl 5) == 0
        }
        keyState.isControlKeyPressed = payload[0].toInt() and (1 shl 4) == 0

        // Dispatches only on a change from the last key state, so a held key does not repeat the
        // event.
        if (lastKeyState != keyState) {
            dispatchEvent(null, ResponseEvent(device, 44, 0, keyState).setRaw(frame))
            lastKeyState = keyState
        }

        // Click detection depends on key frames arriving repeatedly while the key is held. The
        // first pressed frame stamps the time, and a later one more than 1500 ms after that fires
        // a single long press. Release after less time fires a short click. Release always resets
        // both fields.
        if ("SPG2" != device.properties.model) {
            if (keyState.isRecKeyPressed) {
                if (keyDownTime == 0L) {
                    keyDownTime = System.currentTimeMillis()
                } else if (!longPress) {
                    if (System.currentTimeMillis() - keyDownTime > 1500) {
                        longPress = true
                        dispatchEvent(
                            null,
                            ResponseEvent(device, 47, 0, KeyClick(0, true)).setRaw(frame)
                        )
                    }
                }
            } else {
                if (keyDownTime > 0 && !longPress) {
                    dispatchEvent(
                        null,
                        ResponseEvent(device, 47, 0, KeyClick(0, false)).setRaw(frame)
                    )
                }
                longPress = false
                keyDownTime = 0
            }
        }

        if (cacheZoom) {
            // Bit 2 clear gives 1. Bit 2 set with bit 3 clear gives 2. With both set, series 5,
            // model SPG2 or bit 1 set give 0. Otherwise the sign of the value in bytes 3 and 4 is
            // compared with user param 10. For example, a negative value with param 10 equal to 0
            // gives 2, a positive value with param 10 above 0 gives 2, and a value of 0 gives 0.
            val zoomAvailable = when {
                payload[0].toInt() and 0x04 == 0 -> 1
                payload[0].toInt() and 0x08 != 0 -> {
                    when {
                        5 == device.properties.series || "SPG2" == device.properties.model || payload[0].toInt() and 0x02 != 0 -> 0
                        else -> {
                            val pwm = GimbalCommandUtils.bytesToShort(false, payload[3], payload[4])
                            when {
                                // Without a joystick setting cached by handleJoystickSetting,
                                // availability is reported as 0.
                                cache.getUserParam(10) == null -> 0
                                pwm > 0 && cache.getUserParam(10)!! == 0 -> 1
                                pwm < 0 && cache.getUserParam(10)!! > 0 -> 1
                                pwm < 0 && cache.getUserParam(10)!! == 0 -> 2
                                pwm > 0 && cache.getUserParam(10)!! > 0 -> 2
                                else -> 0
                            }
                        }
                    }
                }
                else -> 2
            }

            // The availability is applied only for short payloads. Longer ones report zoom through
            // the block below, and status packets pass cacheZoom false.
            if (payload.size < 7) {
                updateZoomState(zoomAvailable, -1)
            }
        }

        if (payload.size >= 7) {
            // The high nibble of byte 5 selects the sub-command, and only 0x10 is acted on.
            // Example: 0x13 gives type 0x10 with zoom state 3, and byte 6 is passed along.
            val cmdType = payload[5].toInt() and 0xf0
            val zoomState = payload[5].toInt() and 0x0f
            when {
                cmdType == 0x10 -> {
                    updateZoomState(zoomState, payload[6].toInt())
                }
            }

        }
    }

    /**
     * The payload goes to the inherited handleFrames. It carries the matching request when there
     * is one, and null otherwise, so unsolicited frames are still handled.
     */
    private fun handleRequestResponse(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, null)) {
            handleFrames(singleRequest, frame.copyOfRange(5, frame.size - 2), frame)
        } else {
            handleFrames(null, frame.copyOfRange(5, frame.size - 2), frame)
        }
    }

    private fun handleFirmwareVersion(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, null)) {
            // Byte 4 gives the length of the version field, which starts at byte 5. For example, a
            // length of 2 reads bytes 5 and 6.
            val version = GimbalCommandUtils.bytesToInt(
                false,
                *frame.copyOfRange(5, 5 + frame[4])
            )
            // On keyboards with several firmware builds, a cached camera type of 1, 2 or 3 selects
            // the matching camera firmware type. Any other or missing value is treated as plain
            // keyboard firmware.
            val type = if (device.properties.firmwareProperty.isKeyboardMultiFirmware && cache.keyboardSupportCameraType != null) {
                when (cache.keyboardSupportCameraType!!) {
                    1 -> {
                        Firmware.Type.SONY
                    }
                    2 -> {
                        Firmware.Type.PANASONIC
                    }
                    3 -> {
                        Firmware.Type.CANON
                    }
                    else -> {
                        Firmware.Type.KEYBOARD
                    }
                }
            } else {
                Firmware.Type.KEYBOARD
            }
            val firmwareVersion = FirmwareVersion(type, version)
            cache.setFirmwareVersion(firmwareVersion)
            dispatchEvent(singleRequest, createResponseEvent(singleRequest, firmwareVersion).setRaw(frame))
        }
    }

    private fun handleKeyboardCameraType(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, null)) {
            // The value field is length-prefixed by byte 4, as in handleFirmwareVersion. It is
            // cached even when no event is sent.
            val value = GimbalCommandUtils.bytesToInt(
                false,
                *frame.copyOfRange(5, 5 + frame[4])
            )
            cache.keyboardSupportCameraType = value
            if (value in 1..3) {
                // Camera types 1 to 3 map to firmware type codes 3 to 5; for example, 2 looks up
                // parseType(4).
                cache.keyboardFirmwareType = Firmware.parseType(value + 2)
                // Mode 58 answers with the firmware type code and mode 16 with the raw camera
                // type. Any other mode only updates the cache.
                if (cache.keyboardFirmwareType != null && singleRequest.mode == 58) {
                    dispatchEvent(
                        singleRequest,
                        createResponseEvent(singleRequest, cache.keyboardFirmwareType!!.value).setRaw(frame)
                    )
                }
            }
            if (singleRequest.mode == 16) {
                dispatchEvent(singleRequest, createResponseEvent(singleRequest, value).setRaw(frame))
            }
        }
    }

    private fun handleTimelapse(cmd: String, frame: ByteArray) {
        val singleRequest = gimbal.requestProcessor.currentTask
        val cmdType = frame[5].toInt()
        if (singleRequest is SetRequest2 && isResponseMatch(singleRequest.reqTag, cmd, cmdType)) {
            val event = if (device.properties.protocolType == 0) {
                // 将命令值还原到10以内
                var command = cmdType
                // Folds the sub-command into 0..9 by repeated subtraction, so 25 becomes 5. A
                // negative signed byte stays negative and falls to the zero value.
                while (command >= 10) {
                    command -= 10
                }
                val value = when (command) {
                    0, 2 -> {
                        // Commands 0 and 2 carry a single byte, and commands 5 and 6 a two-byte
                        // value decoded with the other byte-order flag.
                        frame[6].toShort()
                    }
                    5, 6 -> {
                        GimbalCommandUtils.bytesToShort(true, frame[6], frame[7])
                    }
                    else -> {
                        0x00.toShort()
                    }
                }
                //通知状态
                createResponseEvent(singleRequest, value.toInt())
            } else {
                //update cache
                when (cmdType) {
                    0 -> {
                        // State updates are answered right here and return below, so they skip the
                        // TimelapsePhotography event built for the other sub-commands.
                        cache.timelapsePhotographyState = frame[6].toInt()
                        dispatchEvent(singleRequest, createResponseEvent(singleRequest, frame[6].toInt()).setRaw(frame))
                    }
                    1 -> {
                        cache.timelapsePhotographyPitchTotalPoints = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                        cache.timelapsePhotographyCourseTotalPoints = GimbalCommandUtils.bytesToInt(false, frame[8], frame[9])
                    }
                    2 -> {
                        cache.timelapsePhotographyPitchCurrentPoint = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                        cache.timelapsePhotographyCourseCurrentPoint = GimbalCommandUtils.bytesToInt(false, frame[8], frame[9])
                    }
                    3 -> {
                        cache.timelapsePhotographyPitchCurrentAngle = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                        cache.timelapsePhotographyCourseCurrentAngle = GimbalCommandUtils.bytesToInt(false, frame[8], frame[9])
                    }
                    5 -> {
                        cache.timelapsePhotographyPitchAngleRange = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                        cache.timelapsePhotographyCourseAngleRange = GimbalCommandUtils.bytesToInt(false, frame[8], frame[9])
                    }
                    6 -> {
                        cache.timelapsePhotographyPitchPhysicsAngle = GimbalCommandUtils.bytesToInt(false, frame[6], frame[7])
                        cache.timelapsePhotographyCoursePhysicsAngle = GimbalCommandUtils.bytesToInt(false, frame[8], frame[9])
                    }
                    else -> {}
                }
                if (cmdType == 0) return
                // Every other sub-command, including ones not cached above, answers with the two
                // 16-bit fields from bytes 8 to 9 and 6 to 7.
                createResponseEvent(singleRequest, TimelapsePhotography(GimbalCommandUtils.bytesToShort(false, frame[8], frame[9]).toInt(), GimbalCommandUtils.bytesToShort(false, frame[6], frame[7]).toInt()))
            }
            dispatchEvent(singleRequest, event.setRaw(frame))
        }
    }

    private fun handleKey(frame: ByteArray) {
        // Byte 5 is read unsigned and matched against four key codes. Any other code is ignored
        // without an event.
        val event = when (frame[5].toUByte().toInt()) {
            0x1F -> {
                ResponseEvent(device, 47, 0, KeyClick(0, false))
            }
            0x2F -> {
                ResponseEvent(device, 39, 0)
            }
            0x3F -> {
                ResponseEvent(device, 47, 0, KeyClick(0, true))
            }
            0x4F -> {
                ResponseEvent(device, 47, 0, KeyClick(4, false))
            }
            else -> {
                return
            }
        }
        dispatchEvent(null, event.setRaw(frame))
    }

    /**
     * Camera type and mode are cached and announced as an unsolicited event whenever the frame
     * arrives.
     */
    private fun handleCameraType(frame: ByteArray) {
        cache.cameraType = frame[5].toInt()
        cache.cameraMode = frame[6].toInt()
        dispatchEvent(
            null,
            ResponseEvent(device, 49, 0, CameraMode(frame[5].toInt(), frame[6].toInt())).setRaw(frame)
        )
    }

    /**
     * One status packet holds both blocks: bytes 5 to 9 for keys and bytes 10 to 17 for gimbal
     * state. The key block is 5 bytes, so its zoom parts are skipped. The initial zoom is instead
     * taken from bytes 6 and 7, and reapplied on each packet until updateZoomState returns true.
     */
    private fun handleStatusPacket(frame: ByteArray) {
        handleGimbalState(frame.copyOfRange(10, 18), frame)
        handleKeyState(frame.copyOfRange(5, 10), false, frame)
        //解析初始焦距
        if (!initDone) {
            initDone = updateZoomState(frame[6].toInt() and 0x0f, frame[7].toInt())
        }
    }

    /**
     * Feeds the splitter only, so parsing is driven entirely by its callbacks.
     */
    override fun onParse(data: ByteArray) {
        splitter.parseBytes(data)
    }

    /**
     * Null until the first key frame, so the first key state is always dispatched.
     */
    private var lastKeyState: KeyState? = null
}
