package com.telnevia.lib.gimbal.request.params

import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.SetRequest2
import com.telnevia.lib.gimbal.request.TaskParams
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

/**
 * Sends protocol 0/1 commands. A frame is the 4-byte header, a length byte, the payload and a
 * little-endian CRC16 of everything after the first two bytes: XModem for A5 5A headers, CCITT
 * from 0xFFFF for 55 AA headers, as ChecksumFrameSplitter checks them. A command's argument is
 * the first payload byte, and the command string that ResponseParser matches replies against is
 * the header with that argument appended by GimbalCommandUtils.appendHexArg.
 */
internal class CommandSender {
    private val gimbal = Gimbal.getInstance()

    /**
     * Not queued and no reply awaited, so the frame is written times times. A null arg adds no
     * byte.
     */
    fun send(times: Int, device: GimbalDevice?, cmd: String, arg: Int?, vararg data: Byte) {
        val payload = if (arg == null) data else byteArrayOf(arg.toByte()) + data
        val packet = buildPacket(cmd, *payload)
        repeat(times) {
            gimbal.writerHolder?.write(GimbalCommandUtils.appendHexArg(cmd, arg), device, *packet)
        }
    }

    fun sendCommand(times: Int, device: GimbalDevice?, cmd: String, arg: Int?) {
        send(times, device, cmd, arg)
    }

    /**
     * Queued set. The device must echo data back; where the prefix has a query counterpart
     * (GimbalCommandUtils.remapCommandPrefix), that query follows the set and its reply confirms
     * it.
     */
    fun sendValue(resend: Boolean, priority: Int, device: GimbalDevice?, tag: String?, requestId: Int, subId: Int,
                  cmdPrefix: String, cmdArg: Int, vararg data: Byte) {
        device ?: return
        val request = SetRequest2(TaskParams(tag, device, requestId, subId, priority, resend),
            GimbalCommandUtils.appendHexArg(cmdPrefix, cmdArg), true)
        request.packet = buildPacket(cmdPrefix, cmdArg.toByte(), *data)
        request.response = data
        val queryPrefix = GimbalCommandUtils.remapCommandPrefix(cmdPrefix)
        if (queryPrefix != cmdPrefix) {
            request.queryTag = GimbalCommandUtils.appendHexArg(queryPrefix, cmdArg)
            request.payload = buildPacket(queryPrefix, cmdArg.toByte())
        }
        gimbal.requestProcessor.enqueue(request)
    }

    /**
     * Queued query. Its first payload byte, if any, is the argument of the command string.
     */
    fun sendBytes(resend: Boolean, priority: Int, device: GimbalDevice?, tag: String?, requestId: Int, subId: Int,
                  cmd: String, vararg data: Byte) {
        device ?: return
        val command = if (data.isEmpty()) cmd else GimbalCommandUtils.appendHexArg(cmd, data[0].toInt())
        val request = SetRequest2(TaskParams(tag, device, requestId, subId, priority, resend), command, false)
        request.packet = buildPacket(cmd, *data)
        gimbal.requestProcessor.enqueue(request)
    }

    private fun buildPacket(cmd: String, vararg data: Byte): ByteArray {
        val packet = GimbalCommandUtils.hexToBytes(cmd, 4) + data.size.toByte() + data + ByteArray(2)
        val body = packet.copyOfRange(2, packet.size - 2)
        val crc = if (cmd.startsWith("55 AA")) {
            MathUtils.calcCRC_CCITT_0xFFFF(body)
        } else {
            MathUtils.calcCRC_CCITT_XModem(body)
        }
        MathUtils.numberToBytes(false, crc.toLong(), 2).copyInto(packet, packet.size - 2)
        return packet
    }
}
