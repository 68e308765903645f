/*
 * Builds gimbal command packets and either queues them or writes them at once. The send* methods
 * wrap the packet in a Request2 carrying the TaskParams and a command key and hand it to
 * requestProcessor, with type 2 for queries and type 1 for sets. The write* methods skip the queue
 * and pass key, device and packet straight to writerHolder, doing nothing when it is null. Indexed
 * variants go through buildPacketWithSub, and every caller here passes 0 as the sub-command byte.
 */
package com.telnevia.lib.gimbal.request

import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

internal class RequestSender {
    private val gimbal = Gimbal.getInstance()
    fun send(taskParams: TaskParams, target: Int, id: Int, vararg data: Byte) {
        enqueue(taskParams, false, GimbalCommandUtils.buildCommandKey(id, -1, 2),
            buildPacket(target, 2, id, 0, *data))
    }

    fun sendIndexed(taskParams: TaskParams, target: Int, id: Int, index: Int, vararg data: Byte) {
        enqueue(taskParams, false, GimbalCommandUtils.buildCommandKey(id, index, 2),
            buildPacketWithSub(target, 2, id, 0, index, *data))
    }

    fun sendSet(taskParams: TaskParams, target: Int, id: Int, vararg data: Byte) {
        enqueue(taskParams, true, GimbalCommandUtils.buildCommandKey(id, -1, 1),
            buildPacket(target, 1, id, 0, *data))
    }

    fun sendSetIndexed(taskParams: TaskParams, target: Int, id: Int, index: Int, vararg data: Byte) {
        enqueue(taskParams, true, GimbalCommandUtils.buildCommandKey(id, index, 1),
            buildPacketWithSub(target, 1, id, 0, index, *data))
    }

    fun writeJoystickControl(device: GimbalDevice?, gimbalOpen: Boolean, course: Int, pitch: Int) {
        val data = ByteArray(5)
        // Pitch is negated only when the device's joystick property has isPitchSameAsVb2 set; with
        // no device or property it is sent as given.
        val pitchBytes = if (device?.properties?.joystickControlProperty?.isPitchSameAsVb2 == true) {
            MathUtils.numberToBytes(false, (-pitch).toLong(), 2)
        } else {
            MathUtils.numberToBytes(false, pitch.toLong(), 2)
        }
        val courseBytes = MathUtils.numberToBytes(false, course.toLong(), 2)
        // Payload layout: byte 0 is 1 or 0 for gimbalOpen, bytes 1 and 2 the course, bytes 3 and 4
        // the pitch, each value cut to two bytes.
        data[0] = (if (gimbalOpen) 1 else 0).toByte()
        data[1] = courseBytes[0]
        data[2] = courseBytes[1]
        data[3] = pitchBytes[0]
        data[4] = pitchBytes[1]
        // Written as type 0, id 14, to target 0, bypassing requestProcessor; the 5-byte payload
        // gives a 16-byte packet.
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(14, -1, 0),
            device,
            *buildPacket(0, 0, 14, 0, *data))
    }

    fun writeCommand0(device: GimbalDevice?, target: Int, id: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, -1, 0),
            device,
            *buildPacket(target, 0, id, 0, *data))
    }

    /**
     * Like writeCommand0, with the index as the first payload byte, as sendIndexed does.
     */
    fun writeCommand0Indexed(device: GimbalDevice?, target: Int, id: Int, index: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, index, 0),
            device,
            *buildPacketWithSub(target, 0, id, 0, index, *data))
    }

    fun writeCommand(device: GimbalDevice?, target: Int, type: Int, id: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, -1, type),
            device,
            *buildPacket(target, type, id, 0, *data))
    }

    fun writeCommand1(device: GimbalDevice?, target: Int, id: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, -1, 1),
            device,
            *buildPacket(target, 1, id, 0, *data))
    }

    fun writeCommand3(device: GimbalDevice?, target: Int, id: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, -1, 3),
            device,
            *buildPacket(target, 3, id, 0, *data))
    }

    fun writeCommand4(device: GimbalDevice?, target: Int, id: Int, vararg data: Byte) {
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(id, -1, 4),
            device,
            *buildPacket(target, 4, id, 0, *data))
    }

    fun buildPacket(target: Int, type: Int, id: Int, subId: Int, vararg data: Byte): ByteArray {
        // 起始(A5 5A 03 + Target) + 指令ID + 子指令ID + 负载长度 + 负载数据 + CRC16
        val total = 2 + 2 + 2 + 2 + 1 + data.size + 2
        val bytes = ByteArray(total)
        // 负载长度
        val length = data.size.toLong()
        // The type is shifted left by 13 and the id fills the low bits: type 1, id 14 gives 8192 +
        // 14 = 8206; an id of 8192 or more spills into the type bits.
        val cmdIdBytes = MathUtils.numberToBytes(false, (type shl 13 or id).toLong(), 2)
        val lengthBytes = MathUtils.numberToBytes(false, length, 2)
        var offset = 0
        System.arraycopy(
            byteArrayOf(0xA5.toByte(), 0x5A.toByte(), 0x03.toByte(), target.toByte()), 0, bytes, offset,
            2 + 2
        )
        offset += 4
        System.arraycopy(cmdIdBytes, 0, bytes, offset, 2)
        offset += 2
        bytes[offset] = subId.toByte()
        offset += 1
        System.arraycopy(lengthBytes, 0, bytes, offset, 2)
        offset += 2
        if (data.isNotEmpty()) {
            System.arraycopy(data, 0, bytes, offset, data.size)
        }
        // CRC16(CCITT XModem)，从第3个字节算到校验位之前
        val crc16 = MathUtils.calcCRC_CCITT_XModem(bytes.copyOfRange(2, total - 2))
        val crcBytes = MathUtils.numberToBytes(false, crc16.toLong(), 2)
        // The checksum fills the last two bytes, in the same byte order as the command-id and
        // length fields.
        System.arraycopy(crcBytes, 0, bytes, total - 2, crcBytes.size)
        return bytes
    }

    fun buildPacketWithSub(target: Int, type: Int, id: Int, subId: Int, index: Int, vararg data: Byte): ByteArray {
        val newData = ByteArray(data.size + 1)
        // Only the low byte of index is kept, so 256 wraps to 0; the length field then counts this
        // extra byte.
        newData[0] = index.toByte()
        System.arraycopy(data, 0, newData, 1, data.size)
        return buildPacket(target, type, id, subId, *newData)
    }

    private fun enqueue(taskParams: TaskParams, isSet: Boolean, reqTag: String, packet: ByteArray) {
        // A plain Request2 rather than SetRequest2, so no follow-up query is scheduled for these
        // requests.
        val req = Request2(taskParams, reqTag, isSet)
        req.packet = packet
        gimbal.requestProcessor.enqueue(req)
    }


}
