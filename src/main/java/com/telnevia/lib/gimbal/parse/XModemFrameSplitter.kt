/*
 * Reassembles A5 5A frames, laid out as in the class comment, into GimbalPacket objects and checks
 * an XModem CRC. parseBytes fills the nullable fields one byte at a time. The pair named crcHigh
 * and crcLow gives the payload size, and after it come the payload and two final CRC bytes.
 * parseFrame then decodes the fields, rebuilds the raw frame, compares the CRC, dispatches the
 * result and resets.
 */
package com.telnevia.lib.gimbal.parse

import cn.wandersnail.commons.util.MathUtils
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

/**
 * [headerA][headerB][typeByte][ackByte][lengthHigh][lengthMid][subType][crcHigh][crcLow][data...][payloadCrcHigh][payloadCrcLow]
 */
class XModemFrameSplitter(gimbal: Gimbal): Splitter<GimbalPacket>(gimbal) {
    private var headerA: Byte? = null
    private var headerB: Byte? = null
    private var typeByte: Byte? = null
    private var ackByte: Byte? = null
    private var lengthHigh: Byte? = null
    private var lengthMid: Byte? = null
    private var subType: Byte? = null
    private var crcHigh: Byte? = null
    private var crcLow: Byte? = null
    private var payloadCrcHigh: Byte? = null
    private var payloadCrcLow: Byte? = null
    /**
     * reset does not clear this value, but it is overwritten for each frame when crcLow arrives.
     */
    private var payloadSize = 0
    private var payload = byteArrayOf()

    private fun parseFrame() {
        // 组包，计算出calcCrc，和实际使用crc校验
        val frame = GimbalPacket()
        frame.headerA = headerA!!
        frame.headerB = headerB!!
        frame.typeByte = typeByte!!
        frame.commandByte = ackByte!!
        // The top three bits of lengthMid become typeFlags. For example, 0xA3 gives (0xA0 >> 5) =
        // 5.
        frame.typeFlags = (lengthMid!!.toInt() and 0xE0) shr 5
        // lengthField joins lengthHigh with the low five bits of lengthMid; for 0xA3 those bits
        // are 0x03.
        frame.lengthField = GimbalCommandUtils.bytesToInt(false, *byteArrayOf(lengthHigh!!, (lengthMid!!.toInt() and 0x1F).toByte()))
        frame.payloadLength = payloadSize
        frame.dataBytes = payload
        frame.subType = subType!!
        // Only the trailing payload CRC is stored and checked. The header pair named crcHigh and
        // crcLow was used as the size.
        frame.crc = 0xFFFF and GimbalCommandUtils.bytesToInt(false, *byteArrayOf(payloadCrcHigh!!, payloadCrcLow!!))
        // An ack byte of 0xFF marks an acknowledgement frame.
        frame.isAckFrame = (ackByte!!.toInt() and 0xFF) == 0xFF
        // 9 header bytes plus the payload plus 2 CRC bytes; for example, a 4-byte payload gives
        // 15.
        val bytes = ByteArray(11 + payloadSize)
        frame.rawFrame = bytes
        val headBytes = ByteArray(9)
        headBytes[0] = headerA!!
        headBytes[1] = headerB!!
        headBytes[2] = typeByte!!
        headBytes[3] = ackByte!!
        headBytes[4] = lengthHigh!!
        headBytes[5] = lengthMid!!
        headBytes[6] = subType!!
        headBytes[7] = crcHigh!!
        headBytes[8] = crcLow!!
        System.arraycopy(headBytes, 0, bytes, 0, headBytes.size)
        System.arraycopy(payload, 0, bytes, headBytes.size, payloadSize)
        bytes[bytes.size - 2] = payloadCrcHigh!!
        bytes[bytes.size - 1] = payloadCrcLow!!
        // The CRC covers type through payload and excludes the header pair and the trailing CRC.
        val calcCrc = MathUtils.calcCRC_CCITT_XModem(bytes.copyOfRange(2, bytes.size - 2))
        val hex = StringUtils.toHex(bytes)
        gimbal.logger.log(2, "组包结果：$hex")
        if (calcCrc == frame.crc) {
            dispatchSuccess(frame)
        } else {
            dispatchError("收到校验失败数据: $hex")
        }
        reset()
    }

    private fun reset() {
        headerA = null
        headerB = null
        typeByte = null
        ackByte = null
        lengthHigh = null
        lengthMid = null
        subType = null
        crcHigh = null
        crcLow = null
        payload = byteArrayOf()
        payloadCrcHigh = null
        payloadCrcLow = null
    }

    override fun parseBytes(bytes: ByteArray) {
        // Only an A5 5A header at the start of a chunk triggers a reset here.
        if (!gimbal.config.isParseByBytes || bytes.size >= 2 && (bytes[0] == 0xA5.toByte() && bytes[1] == 0x5A.toByte())) {
            // 非按字节解析或收到帧头时重置
            reset()
        }

        for (byteVal in bytes) {
            if (headerA == null) {
                if (byteVal == 0xA5.toByte()) {
                    headerA = byteVal
                }
            } else if (headerB == null) {
                if (byteVal == 0x5A.toByte()) {
                    headerB = byteVal
                } else {
                    // A wrong second byte may itself be a new A5, so the header search does not
                    // lose it.
                    headerA = if (byteVal == 0xA5.toByte()) byteVal else null
                }
            } else {
                if (typeByte == null) {
                    typeByte = byteVal
                } else if (ackByte == null) {
                    ackByte = byteVal
                } else if (lengthHigh == null) {
                    lengthHigh = byteVal
                } else if (lengthMid == null) {
                    lengthMid = byteVal
                } else if (subType == null) {
                    subType = byteVal
                } else if (crcHigh == null) {
                    crcHigh = byteVal
                } else if (crcLow == null) {
                    crcLow = byteVal
                    // These two bytes are read as the payload length, not as a checksum.
                    payloadSize = GimbalCommandUtils.bytesToInt(false, *byteArrayOf(crcHigh!!, crcLow!!))
                } else {
                    // With a size of 0, the next two bytes go straight to the trailing CRC.
                    if (payload.size < payloadSize) {
                        payload = payload.copyOf(payload.size + 1)
                        payload[payload.size - 1] = byteVal
                    } else {
                        if (payloadCrcHigh == null) {
                            payloadCrcHigh = byteVal
                        } else if (payloadCrcLow == null) {
                            payloadCrcLow = byteVal
                            // parseFrame resets, so the byte after this one begins a new header
                            // search.
                            parseFrame()
                        }
                    }
                }
            }
        }
    }
}
