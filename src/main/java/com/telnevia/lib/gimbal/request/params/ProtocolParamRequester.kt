/*
 * Turns general get and set requests into protocol 0/1 frames queued through CommandSender. Both
 * directions first require a device with connection state 2, then pick a command and argument by
 * request id. Only user parameters with numeric values can be set. Rejections go through the
 * notify helpers and send nothing.
 */
package com.telnevia.lib.gimbal.request.params

import android.content.Context
import com.telnevia.lib.gimbal.protocol.GimbalProtocol.CommandStrings
import com.telnevia.lib.gimbal.protocol.GimbalProtocol.ProtocolConstants
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

/**
 * Protocol 0/1 counterpart of GimbalParamRequester: each request id goes out as the command whose
 * reply ResponseParser matches to it. User parameters are read with 02 0E and written with 02 0D,
 * indexed by mapRequestId as on protocol 2; the gimbal version (20), installation method (25) and
 * voltage (26) are pitch-axis system parameters 127, 102 and 7, as GimbalParamRequester reads
 * them. Any other id is reported as unsupported.
 */
internal class ProtocolParamRequester(context: Context,
                                      device: GimbalDevice?,
                                      builder: GeneralParamsRequesterBuilder) : AbstractGeneralParamsRequester(context, device, builder) {
    private val sender = CommandSender()

    override fun sendGetRequest(
        tag: String?,
        requestId: Int,
        destAddress: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        noResponseCmdSendTimes: Int
    ) {
        // State 2 is the only one accepted; a null device or any other state ends the get with a
        // not-connected notice.
        if (device == null || device.gimbalConnectionState != 2) {
            notifyNotConnected(tag, requestId, false)
            return
        }
        val userParamId = mapRequestId(requestId)
        // The user parameter check comes first, so any id that mapRequestId maps never reaches the
        // fixed-id branches below.
        val (cmd, arg) = when {
            userParamId != -1 -> CommandStrings.cmdA55A020E to userParamId
            requestId == 16 || requestId == 58 -> CommandStrings.cmdA55A0347 to ProtocolConstants.protocolConst0
            requestId == 17 -> CommandStrings.cmdA55A0012 to ProtocolConstants.protocolConst0
            requestId == 18 -> CommandStrings.cmdA55A0401 to ProtocolConstants.protocolConst255
            requestId == 20 -> CommandStrings.cmdA55A0206 to ProtocolConstants.protocolConst127
            requestId == 21 -> CommandStrings.cmd55AA0110 to ProtocolConstants.protocolConst31
            requestId == 25 -> CommandStrings.cmdA55A0206 to ProtocolConstants.protocolConst102
            requestId == 26 -> CommandStrings.cmdA55A0206 to ProtocolConstants.protocolConst7
            requestId == 28 -> CommandStrings.cmdA55A0040 to ProtocolConstants.protocolConst6
            requestId == 35 -> CommandStrings.cmdA55A1000 to ProtocolConstants.protocolConst0
            else -> {
                notifyUnsupportedRequest(tag, requestId, false)
                return
            }
        }
        // The argument is passed both as the subId and as the single payload byte. sendBytes
        // appends that byte to cmd to form the string that replies are matched against.
        sender.sendBytes(resendWhenTimeout, priority, device, tag, requestId, arg, cmd, arg.toByte())
    }

    override fun sendSetRequest(
        tag: String?,
        requestId: Int,
        destAddress: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        noResponseCmdSendTimes: Int
    ) {
        // This is the same connection check as for gets, reported with the set flag true.
        if (device == null || device.gimbalConnectionState != 2) {
            notifyNotConnected(tag, requestId, true)
            return
        }
        // Only user parameters can be written here. Any other id is unsupported, and a value that
        // is not a Number is a format error, before anything is sent.
        val userParamId = mapRequestId(requestId)
        if (userParamId == -1) {
            notifyUnsupportedRequest(tag, requestId, true)
        } else if (value !is Number) {
            notifyParamFormatError(tag, requestId, true)
        } else {
            // userParamId is both the subId and the command argument. sendValue expects the device
            // to echo the value bytes and, where 020D has a query counterpart, confirms the write
            // with a follow-up read.
            sender.sendValue(resendWhenTimeout, priority, device, tag, requestId, userParamId,
                CommandStrings.cmdA55A020D, userParamId, *toBytes(value))
        }
    }
}
