package com.telnevia.lib.gimbal.ble.ota

/**
 * Bitwise CRC-32 with polynomial 0x04C11DB7, all-ones start value and final inversion. The input
 * bytes and the result are bit-reversed, which gives the same value as java.util.zip.CRC32. For
 * example, ASCII "123456789" gives 0xCBF43926. The state runs across update calls, so one instance
 * covers one data stream.
 */
internal class CRC32
{

    private var crc =
        INITIAL_VALUE // initialize the CRC to INITIAL_VALUE

    // return a bit-reverse byte
    private fun reverseByte(aByte: Int): Int {
        return reverseBits(aByte, 8)
    }

    // Only the low bitWidth bits are read. A sign-extended negative byte therefore reverses the
    // same as its unsigned value: -1 with width 8 gives 0xFF.
    private fun reverseBits(
        value: Int,
        bitWidth: Int
    ): Int {               // return the low bitWidth bits of value in reverse order
        var first = value
        var second = 0
        var bit = 0

        while (bit < bitWidth) {
            if (first and 0x01 == 1) second = // reverse each individual bit
                second or (1 shl (bitWidth - 1 - bit))
            first = first shr 1
            bit++
        }
        return second
    }

    private fun reverseWord(aWord: Int): Int {  // return a bit-reverse word value
        return reverseBits(aWord, 32)
    }

    // Reading this does not change the state, so more update calls can follow.
    val value // return the current CRC value
            : Int
        get() = reverseWord(crc).inv() // invert all bits

    // length must not exceed buffer.size, or indexing throws. A length of 0 leaves the CRC
    // unchanged.
    fun update(
        buffer: ByteArray,
        length: Int
    ) { // calculate the new CRC with given 8-bit data and the current CRC
        var result: Int
        for (i in 0 until length) { // update the CRC calculation with each byte of input data
            // The reversed byte goes into the top 8 bits so the MSB-first shift loop below works
            // on it.
            crc =
                crc xor (reverseByte((buffer[i]).toInt()) shl 24) // reverse the order of input bits

            for (j in 8 downTo 1) {
                result = crc shl 1
                if (crc and TOP_BIT != 0) result =
                    result xor POLYNOMIAL // continue until all 8 bits are done

                crc = result
            }
        }
    }


    companion object {
        private const val CRC_WIDTH = 32
        private const val POLYNOMIAL =
            0x04C11DB7
        private const val TOP_BIT =
            Int.MIN_VALUE // bit 31 is the most significant bit

        private const val INITIAL_VALUE =
            -0x1 // initialized value should be 32 consecutive ones
        private const val FINAL_XOR = -0x1
    }
}
