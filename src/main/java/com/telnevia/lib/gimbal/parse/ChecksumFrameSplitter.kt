/*
 * Reassembles incoming bytes into frames that start with A5 5A or 55 AA, then checks the two
 * trailing CRC bytes and passes the frame to the callback. parseBytes runs a state machine over
 * the nullable fields and fills them in order: header, type, command, length, payload, then CRC.
 * When the CRC is complete, verifyAndDeliver rebuilds the frame with buildFrame, compares
 * checksums, dispatches success or error, and calls reset. The fields keep their state between
 * calls, so a frame split across several parseBytes calls is still joined when byte-wise parsing
 * is on.
 */
package com.telnevia.lib.gimbal.parse

import cn.wandersnail.commons.util.MathUtils
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

/**
 * 按 A5 5A 或 55 AA 帧头分包并做 CRC 校验
 */
class ChecksumFrameSplitter(gimbal: Gimbal) : Splitter<ByteArray>(gimbal) {
    private var payload = byteArrayOf()
    private var headerA: Byte? = null
    private var headerB: Byte? = null
    private var typeByte: Byte? = null
    private var cmdByte: Byte? = null
    /**
     * Payload length in the range 0..255; null means the length byte has not arrived yet.
     */
    private var lenByte: Int? = null
    /**
     * Set only for 55 AA frames with type 0x00 and command 0x03 or 0x08, which carry an extra byte
     * before the payload.
     */
    private var extLenByte: Byte? = null
    private var crcHigh: Byte? = null
    private var crcLow: Byte? = null

    private fun buildFrame(): ByteArray {
        // Size is 2 header bytes, type, command and length plus the payload and 2 CRC bytes, so 7
        // + len, or 8 + len with the extra slot; for example, len 3 without the slot gives 10.
        val frame = ByteArray((if (extLenByte == null) 7 else 8) + lenByte!!)
        frame[0] = headerA!!
        frame[1] = headerB!!
        frame[2] = typeByte!!
        frame[3] = cmdByte!!
        frame[4] = lenByte!!.toByte()
        if (extLenByte != null) {
            // The extra slot is always rebuilt as zero, whatever byte was received there.
            frame[5] = 0x00
        }
        if (lenByte!! > 0) {
            // The payload starts after the length field or fields, at index 5, or at index 6 with
            // the extra slot.
            System.arraycopy(payload, 0, frame, if (extLenByte == null) 5 else 6, payload.size)
        }
        frame[frame.size - 2] = crcHigh!!
        frame[frame.size - 1] = crcLow!!
        return frame
    }

    private fun verifyAndDeliver() {
        val frame = buildFrame()
        // The CRC covers every byte between the header pair and the CRC bytes.
        val data = frame.copyOfRange(2, frame.size - 2)
        // The header pair chooses the CRC variant: XModem for A5 5A, and CCITT with a 0xFFFF start
        // value for 55 AA.
        val verifyCrc = if (headerA == 0xA5.toByte() && headerB == 0x5A.toByte()) {
            MathUtils.calcCRC_CCITT_XModem(data)
        } else {
            MathUtils.calcCRC_CCITT_0xFFFF(data)
        }
        // Joins the two received CRC bytes and masks the result to 16 bits, so it can be compared
        // with the calculated value.
        val crc = GimbalCommandUtils.bytesToInt(false, *byteArrayOf(crcHigh!!, crcLow!!)) and 0xFFFF
        val hex = StringUtils.toHex(frame)
        gimbal.logger.log(2, "组包结果：$hex")
        if (verifyCrc == crc) {
            dispatchSuccess(frame)
        } else {
            dispatchError("校验失败: $hex")
        }
        // Resets after either outcome, so the next byte starts a fresh header search.
        reset()
    }

    private fun reset() {
        headerA = null
        headerB = null
        typeByte = null
        cmdByte = null
        lenByte = null
        extLenByte = null
        payload = byteArrayOf()
        crcHigh = null
        crcLow = null
    }

    override fun parseBytes(bytes: ByteArray) {
        // Clears any partial frame when each chunk is parsed as a whole, or when the chunk itself
        // begins with a header pair, so a new frame is never appended to a stale one.
        if (!gimbal.config.isParseByBytes || bytes.size >= 2
            && (bytes[0] == 0xA5.toByte() && bytes[1] == 0x5A.toByte()
                    || bytes[0] == 0x55.toByte() && bytes[1] == 0xAA.toByte())
        ) {
            // 非按字节解析或收到帧头时重置
            reset()
        }

        for (byteVal in bytes) {
            if (headerA == null) {
                // Bytes before a possible first header byte are skipped.
                if (byteVal == 0xA5.toByte() || byteVal == 0x55.toByte()) {
                    headerA = byteVal
                }
            } else if (headerB == null) {
                if (headerA == 0xA5.toByte() && byteVal == 0x5A.toByte() || headerA == 0x55.toByte() && byteVal == 0xAA.toByte()) {
                    headerB = byteVal
                } else {
                    // A wrong second byte can itself start a new header, so A5 A5 5A still locks
                    // on at the second A5.
                    headerA = if (byteVal == 0xA5.toByte() || byteVal == 0x55.toByte()) byteVal else null
                }
            } else {
                if (typeByte == null) {
                    typeByte = byteVal
                } else if (cmdByte == null) {
                    cmdByte = byteVal
                } else if (lenByte == null) {
                    var bv = byteVal
                    // For these frames, the first of the two bytes is kept as the length and the
                    // second byte is dropped. buildFrame later writes 0x00 in its place.
                    if ((typeByte == 0x00.toByte() && (cmdByte == 0x03.toByte() || cmdByte == 0x08.toByte()))
                        && headerA == 0x55.toByte() && headerB == 0xAA.toByte()
                    ) {
                        if (extLenByte == null) {
                            extLenByte = bv
                            continue
                        } else {
                            bv = extLenByte!!
                        }
                    }
                    lenByte = bv.toInt() and 0xFF
                } else if (payload.size < lenByte!!) {
                    payload = payload.copyOf(payload.size + 1)
                    payload[payload.size - 1] = byteVal
                } else {
                    if (crcHigh == null) {
                        // typeByte = 0x00, cmdByte = 0x03|0x08 且帧头为 55 AA 时只带一个校验字节，另一个由计算补全
                        if ((typeByte == 0x00.toByte() && (cmdByte == 0x03.toByte() || cmdByte == 0x08.toByte()))
                            && headerA == 0x55.toByte() && headerB == 0xAA.toByte()
                        ) {
                            // The single received byte becomes crcHigh. The zero placeholder lets
                            // buildFrame run, and it is harmless because the CRC range excludes
                            // the last two bytes.
                            crcHigh = byteVal
                            crcLow = 0x00.toByte()
                            val crc = buildFrame().let {
                                MathUtils.calcCRC_CCITT_0xFFFF(it.copyOfRange(2, it.size - 2))
                            }
                            // crcLow is filled from the computed CRC, so the check in
                            // verifyAndDeliver depends on the received byte matching the other
                            // half.
                            crcLow =
                                MathUtils.numberToBytes(false, crc.toLong(), 2)[1]
                            verifyAndDeliver()
                        } else {
                            crcHigh = byteVal
                        }
                    } else if (crcLow == null) {
                        // The second CRC byte completes the frame, and verifyAndDeliver then
                        // resets the state.
                        crcLow = byteVal
                        verifyAndDeliver()
                    }
                }
            }
        }
    }
}
