/*
 * Holds one decoded frame: the header, type and command, the bit fields split from the length
 * bytes, the payload, its CRC and the raw bytes. clone gives a shallow copy that shares the
 * arrays.
 */
package com.telnevia.lib.gimbal.parse

class GimbalPacket : Cloneable {
    var headerA: Byte = 0x00
    var headerB: Byte = 0x00
    var typeByte: Byte = 0x00
    var commandByte: Byte = 0x00
    var typeFlags = 0
    var lengthField = 0
    var subType: Byte = 0x00
    var payloadLength = 0
    var dataBytes = byteArrayOf()
    var crc = 0
    /**
     * 是否为应答帧
     */
    var isAckFrame = false
    var rawFrame = byteArrayOf()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
