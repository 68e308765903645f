/*
 * Turns numbered parameter get and set requests for a gimbal into protocol commands. Each request
 * first checks that the device is present and that its connection state equals 2. It then builds a
 * TaskParams from the tag, request id, priority and resend flag. A when over the request id picks
 * a device byte, a command code and a payload, and hands them to the shared RequestSender. A value
 * of the wrong type goes to notifyParamFormatError, an unknown id to notifyUnsupportedRequest.
 * Some firmware reads on a model named REMOTE come from a BLE characteristic instead, and are
 * cached and dispatched as a ResponseEvent right here.
 */
package com.telnevia.lib.gimbal.request.params

import android.content.Context
import android.util.SparseArray
import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.R
import com.telnevia.lib.gimbal.callback.ByteArrayCallback
import com.telnevia.lib.gimbal.data.CameraMode
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.TimelapsePhotography
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.BleExternalRequester
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.request.TaskParams
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

/**
 * Request ids 1..15, 27, 52, 53, 81, 96, 97, 98 and 101 are read and written through the same
 * indexed command 0x20, with the id translated by mapRequestId. A new parameter of this kind
 * therefore has to be added to both the get range and the set branch.
 */
internal class GimbalParamRequester(context: Context,
                                    device: GimbalDevice?,
                                    builder: GeneralParamsRequesterBuilder) : AbstractGeneralParamsRequester(context, device, builder) {
    /**
     * One sender shared by every get and set branch; every TaskParams built here is sent through
     * it.
     */
    private val sender = RequestSender()

    /**
     * Reads one parameter. The value argument only matters for ids 19, 67, 65 and 43, where it
     * selects what to read. The other branches send either no payload or a fixed index.
     */
    override fun sendGetRequest(
        tag: String?,
        requestId: Int,
        subId: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        flags: Int
    ) {
        // Nothing is sent unless the device exists and its state equals 2; otherwise the caller
        // gets notifyNotConnected with the set flag false. The device!! calls in
        // requestFirmwareVersion rely on this check having passed.
        if (device != null && device.gimbalConnectionState == 2) {
            // subId is fixed at 0 here, and only the id 43 branch overrides it.
            val params = TaskParams(tag, device, requestId, 0, priority, resendWhenTimeout)
            when (requestId) {
                in 1..15, 27, 52, 53, 81, 96, 97, 98, 101 -> {
                    // mapRequestId turns the public request id into the index byte of command
                    // 0x20, the same mapping writeNumberParam uses when writing these parameters.
                    sender.sendIndexed(params, 2, 0x20, mapRequestId(requestId))
                }
                16, 58 -> {
                    // Ids 16 and 58 share command 0x1B, the same command that id 21 may send first
                    // and that id 58 writes in sendSetRequest.
                    sender.send(params, 4, 0x1B)
                }
                18 -> {
                    sender.send(params, 6, 0x04)
                }
                19 -> {
                    if (value is Number) {
                        MathUtils.numberToBytes(false, value.toLong(), 2).also {
                            sender.writeCommand0Indexed(device, 4, 0x02, 0x0B, *it)
                        }
                    } else {
                        notifyParamFormatError(tag, requestId, false)
                    }
                }
                20 -> {
                    // Command 0x1F is indexed by a fixed byte rather than a mapped id; ids 25 and
                    // 26 use the same command with other indices.
                    sender.sendIndexed(params, 2, 0x1F, 0x7F)
                }
                41 -> {
                    sender.send(params, 4, 0x17)
                }
                57 -> {
                    sender.send(params, 4, 0x14)
                }
                21 -> {
                    // The cached keyboard firmware type decides whether an extra 0x1B request is
                    // queued before the 0x0F request below.
                    val cache = Gimbal.instance.getRealCache(device)
                    if (device.properties.firmwareProperty.isKeyboardMultiFirmware
                        && cache.keyboardFirmwareType == null) {
                        sender.send(params, 4, 0x1B) //先获取键盘固件类型
                    }
                    // Both sends reuse the same params, so the type request and the 0x0F request
                    // carry the same tag and request id.
                    sender.send(params, 4, 0x0F)
                }
                25 -> {
                    sender.sendIndexed(params, 2, 0x1F, 0x66)
                }
                26 -> {
                    sender.sendIndexed(params, 2, 0x1F, 0x07)
                }
                30 -> {
                    sender.send(params, 2, 0x23)
                }
                33 -> {
                    sender.send(params, 2, 0x25)
                }
                35 -> {
                    // A device whose model is REMOTE reports its version through a BLE
                    // characteristic instead of command 0x19.
                    if (device.properties.model == "REMOTE") {
                        requestFirmwareVersion(tag, requestId)
                    } else {
                        sender.send(params, 6, 0x19)
                    }
                }
                67 -> {
                    // Accepts either a Firmware.Type or its Int value; anything else is rejected
                    // before any parsing.
                    if (value !is Firmware.Type && value !is Int) {
                        notifyParamFormatError(tag, requestId, false)
                        return
                    }
                    val type = if (value is Int) {
                        // An Int that parseType cannot map yields null and ends in the format
                        // error below.
                        Firmware.parseType(value)
                    } else {
                        value as Firmware.Type
                    }
                    if (type == null) {
                        notifyParamFormatError(tag, requestId, false)
                        return
                    } else {
                        // Bluetooth firmware on a REMOTE model is read from the characteristic,
                        // the same route id 35 takes for that model.
                        if (device.properties.model == "REMOTE" && type == Firmware.Type.BLUETOOTH) {
                            requestFirmwareVersion(tag, requestId)
                            return
                        }
                    }
                    // The device byte follows the firmware type: REMOTE goes to 0x08, USB_HUB to
                    // 0x09 and every other type to 0x04, with the type value as the single payload
                    // byte. For example, USB_HUB is sent to 0x09 with its own value byte.
                    val deviceType = when (type) {
                        Firmware.Type.REMOTE -> 0x08
                        Firmware.Type.USB_HUB -> 0x09
                        else -> 0x04
                    }
                    sender.send(params, deviceType, 0x26, type.value.toByte())
                }
                65 -> {
                    if (value is Firmware.Type) {
                        // Both branches send the type value as one byte. An Int is not passed
                        // through parseType as in id 67, so any number is sent.
                        sender.send(params, 0x06, 0x41, value.value.toByte())
                    } else if (value is Int) {
                        sender.send(params, 0x06, 0x41, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, false)
                    }
                }
                63 -> {
                    sender.send(params, 2, 0x39)
                }
                43 -> {
                    if (value is Int) {
                        // The value -1 sets subId to -1 on the params and is still sent, where
                        // toByte turns it into 0xFF.
                        if (value == -1) {
                            params.subId = -1
                        }
                        sender.send(params, 2, 0x3E, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, false)
                    }
                }
                61 -> {
                    sender.send(params, 2, 0x30)
                }
                90 -> {
                    sender.send(params, 2, 0x51)
                }
                80 -> {
                    sender.send(params, 4, 0x47)
                }
                49 -> {
                    sender.send(params, 4, 0x18)
                }
                50 -> {
                    sender.send(params, 0, 0x21)
                }
                51 -> {
                    sender.send(params, 4, 0x40)
                }
                else -> notifyUnsupportedRequest(tag, requestId, false)
            }
        } else {
            // A missing or not connected device is reported with the set flag false, so listeners
            // can tell it came from a get.
            notifyNotConnected(tag, requestId, false)
        }
    }

    /**
     * Reads the firmware info characteristic through the BLE external requester and answers the
     * request itself with a ResponseEvent: true plus the version on success, false when the read
     * yields null. If the communicator is missing, or its requester is not a BleExternalRequester,
     * the elvis branch dispatches a failure event at once.
     */
    private fun requestFirmwareVersion(tag: String?, requestId: Int) {
        val gimbal = Gimbal.instance
        (gimbal.communicator?.externalRequester() as? BleExternalRequester)?.also { req ->
            req.readFirmwareInfoCharacteristic(device!!, object : ByteArrayCallback {
                override fun onCall(bytes: ByteArray?) {
                    if (bytes != null) {
                        // The bytes are decoded with String(bytes), which uses the platform
                        // default charset, and tagged as Bluetooth firmware.
                        val version = FirmwareVersion(Firmware.Type.BLUETOOTH, String(bytes))
                        // The version is cached before the event is dispatched, so listeners
                        // handling the event can already read it from the cache.
                        gimbal.getRealCache(device).setFirmwareVersion(version)
                        val event = ResponseEvent(device, tag, requestId, 2, true, version)
                        gimbal.internalObservable.dispatchResponse(event)
                    } else {
                        gimbal.internalObservable.dispatchResponse(ResponseEvent(device, tag, requestId, 2, false))
                    }
                }
            })
        } ?: gimbal.internalObservable.dispatchResponse(ResponseEvent(device!!, tag, requestId, 2, false))
    }

    /**
     * Writes one parameter. Like the get path it needs state 2 and builds TaskParams with subId 0.
     * The subId argument is used only by id 103, to pick the device byte.
     */
    override fun sendSetRequest(
        tag: String?,
        requestId: Int,
        subId: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        flags: Int
    ) {
        if (device != null && device.gimbalConnectionState == 2) {
            val params = TaskParams(tag, device, requestId, 0, priority, resendWhenTimeout)
            when (requestId) {
                1 -> {
                    // Each of these ids passes a user-param cache name, which writeNumberParam
                    // stores in the extras with the value. The cache numbers do not follow the ids
                    // in order: 10 and 11 map to 18 and 19, while 12 and 13 map to 16 and 17.
                    writeNumberParam(params, value, Cache.getUserParamCacheName(7))
                }
                2 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(8))
                }
                3 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(9))
                }
                4 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(10))
                }
                5 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(11))
                }
                6 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(12))
                }
                7 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(13))
                }
                8 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(14))
                }
                9 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(15))
                }
                10 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(18))
                }
                11 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(19))
                }
                12 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(16))
                }
                13 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(17))
                }
                14 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(20))
                }
                15 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(21))
                }
                27 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(23))
                }
                52 -> {
                    // No cache name is passed, so nothing is put in the extras for id 52.
                    writeNumberParam(params, value)
                }
                53 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(35))
                }
                81 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(36))
                }
                96 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(37))
                }
                97 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(38))
                }
                98 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(39))
                }
                101 -> {
                    writeNumberParam(params, value, Cache.getUserParamCacheName(40))
                }
                54 -> {
                    if (value is Number) {
                        // toByte keeps only the low 8 bits, so 300 would be sent as 44.
                        sender.sendSet(params, 2, 0x32, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                55 -> {
                    if (value is Number) {
                        sender.sendSet(params, 2, 0x33, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                56 -> {
                    sender.sendSet(params, 2, 0x31)
                }
                103 -> {
                    // Needs at least three ints, and any extra elements are ignored. Each int is
                    // written as 2 bytes at offsets 0, 2 and 4 of a 6-byte payload.
                    if (value is IntArray && value.size >= 3) {
                        val bytes = ByteArray(6)
                        GimbalCommandUtils.writeNumber(value[0], false, bytes, 0, 2)
                        GimbalCommandUtils.writeNumber(value[1], false, bytes, 2, 2)
                        GimbalCommandUtils.writeNumber(value[2], false, bytes, 4, 2)
                        // A positive subId selects the device byte; zero or a negative value falls
                        // back to 0.
                        sender.sendSet(params, if (subId > 0) subId else 0, 0x73, *bytes)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                91 -> {
                    if (value is Number) {
                        sender.sendSet(params, 2, 0x57, *toBytes(value))
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                58 -> {
                    if (value is Number) {
                        sender.sendSet(params, 4, 0x1B, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                59 -> {
                    if (value is ByteArray) {
                        // The array is sent as it is, with no length check.
                        sender.sendSet(params, 4, 0x0C, *value)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                64 -> {
                    // Always sends a single zero byte, whatever the value.
                    sender.sendSet(params, 4, 0x3F, 0x00.toByte())
                }
                49 -> {
                    if (value is CameraMode) {
                        // This write goes through writeCommand1 with the device, not through
                        // sendSet with params.
                        sender.writeCommand1(device, 4, 0x18, value.mode.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                95 -> {
                    if (value is IntArray && value.size >= 2) {
                        val bytes = ByteArray(3)
                        // Payload layout: one byte from value[0], then value[1] as 2 bytes at
                        // offset 1, so [5, 1000] gives 3 bytes. Elements beyond the second are
                        // ignored.
                        bytes[0] = value[0].toByte()
                        GimbalCommandUtils.writeNumber(value[1], false, bytes, 1, 2)
                        sender.sendSet(params, 2, 0x5D, *bytes)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                60 -> {
                    if (value is String) {
                        // toByteArray encodes as UTF-8 by default, so the payload length is the
                        // byte count, not the character count.
                        val bytes = value.toByteArray()
                        sender.sendSet(params, 4, 0x0D, *bytes)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                61 -> {
                    if (value is Number) {
                        // The value is kept in the extras under a key read from a string resource,
                        // so the key comes from the app's resources.
                        params.extras[context.getString(R.string.gcn_shootingScene)] = value
                        sender.sendSet(params, 2, 0x30, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                63 -> {
                    if (value is Number) {
                        params.extras[context.getString(R.string.gcn_carryingCapacity)] = value
                        sender.sendSet(params, 2, 0x39, value.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                62 -> {
                    if (value is Boolean) {
                        // The Boolean is sent as one byte, 1 for true and 0 for false.
                        sender.sendSet(params, 2, 0x38, if (value) 0x01.toByte() else 0x00.toByte())
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                43 -> {
                    // Only an empty array is ever written back to the cache here. The merged copy
                    // of the cached strengths and the new one, which replaces any cached entry for
                    // its index, travels in the extras.
                    if (value is CustomMotorStrength) {
                        val gimbal = Gimbal.instance
                        val cache = gimbal.getRealCache(device)
                        // A missing cache array is created first, so the loop below always has an
                        // array to read.
                        if (cache.customMotorStrengths == null) {
                            cache.customMotorStrengths = SparseArray()
                        }
                        val array = SparseArray<CustomMotorStrength>()
                        val customMotorStrengths = cache.customMotorStrengths!!
                        for (i in 0 until customMotorStrengths.size()) {
                            val strength = cache.customMotorStrengths!!.valueAt(i)
                            array.put(strength.index, strength)
                        }
                        // Putting the new entry in last makes it win over a cached entry with the
                        // same index.
                        array.put(value.index, value)
                        params.extras[context.getString(R.string.gcn_customMotorStrengths)] = array
                        val bytes = ByteArray(7)
                        bytes[0] = value.index.toByte()
                        var off = 1
                        // writeNumber returns the next offset, so off moves 1, 3, 5 and 7 across
                        // course, roll and pitch, filling the 7-byte payload exactly.
                        off = GimbalCommandUtils.writeNumber(value.course, false, bytes, off, 2)
                        off = GimbalCommandUtils.writeNumber(value.roll, false, bytes, off, 2)
                        GimbalCommandUtils.writeNumber(value.pitch, false, bytes, off, 2)
                        sender.sendSet(params, 2, 0x3E, *bytes)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                66 -> {
                    sender.sendSet(params, 6, 0x08)
                }
                92 -> {
                    if (value is Array<*> && value.isNotEmpty()) {
                        // Each element takes 4 bytes, course then pitch, so three elements give a
                        // 12-byte payload.
                        val bytes = ByteArray(4 * value.size)
                        var off = 0
                        value.forEach { any ->
                            if (any is TimelapsePhotography) {
                                off = GimbalCommandUtils.writeNumber(any.courseValue, false, bytes, off, 2)
                                off = GimbalCommandUtils.writeNumber(any.pitchValue, false, bytes, off, 2)
                            } else {
                                notifyParamFormatError(tag, requestId, true)
                                // One element of the wrong type reports a format error and returns
                                // from sendSetRequest without sending anything, even if earlier
                                // elements were already written to the buffer.
                                return
                            }
                        }
                        sender.sendSet(params, 2, 0x58, *bytes)
                    } else {
                        notifyParamFormatError(tag, requestId, true)
                    }
                }
                else -> notifyUnsupportedRequest(tag, requestId, true)
            }
        } else {
            // Reported with the set flag true, the counterpart of the get path.
            notifyNotConnected(tag, requestId, true)
        }
    }

    /**
     * Used by all indexed 0x20 writes. It checks that the value is a Number and records it in the
     * extras when a cache name is given. It then maps the request id to its index and sends the
     * bytes from toBytes.
     */
    private fun writeNumberParam(params: TaskParams, value: Any, userParamCacheName: String? = null) {
        if (value is Number) {
            userParamCacheName?.also { params.extras[it] = value }
            val id = mapRequestId(params.requestId)
            sender.sendSetIndexed(params, 2, 0x20, id, *toBytes(value))
        } else {
            notifyParamFormatError(params.tag, params.requestId, true)
        }
    }
}
