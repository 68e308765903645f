/*
 * Groups the gimbal protocol's fixed values into three nested constant holders: raw frame bytes,
 * command headers written as hex text, and plain integer constants. Nothing here runs; all values
 * are compile-time constants inlined where they are used, so changing one needs the code that
 * reads it rebuilt. Several entries in the last two holders are aliases whose value equals another
 * entry, so code comparing by value cannot tell them apart.
 */
package com.telnevia.lib.gimbal.protocol

object GimbalProtocol {
    /**
     * Byte values for matching frame bytes. Kotlin's Byte is signed, so toByte() wraps 181 and 170
     * to -75 and -86. A byte read from a stream must be compared as a Byte, not against the int
     * 181 or 170, or the match fails. 91 and 85 fit in range and keep their values.
     */
    object FrameBytes {
        const val frameByteB5: Byte = 181.toByte()
        const val frameByte5B: Byte = 91.toByte()
        const val frameByte55: Byte = 85.toByte()
        const val frameByteAA: Byte = 170.toByte()
    }

    /**
     * Each command is text of four two-digit hex pairs separated by single spaces, and the first
     * two pairs are either A5 5A or 55 AA. To get bytes from one, the text must be split on the
     * spaces and each pair parsed in base 16.
     */
    object CommandStrings {
        const val cmdA55A0602 = "A5 5A 06 02"
        const val cmdA55A1103 = "A5 5A 11 03"
        const val cmdA55A0306 = "A5 5A 03 06"
        const val cmdA55A1104 = "A5 5A 11 04"
        const val cmdA55A0340 = "A5 5A 03 40"
        const val cmdA55A1002 = "A5 5A 10 02"
        const val cmdA55A030D = "A5 5A 03 0D"
        const val cmdA55A0270 = "A5 5A 02 70"
        const val cmdA55A030E = "A5 5A 03 0E"
        const val cmdA55A0070 = "A5 5A 00 70"
        const val cmdA55A0312 = "A5 5A 03 12"
        /**
         * This holds the same text as cmdA55A0340, so the two are equal under ==. The same holds
         * for each other Alias entry below and its unaliased twin.
         */
        const val cmdA55A0340Alias = "A5 5A 03 40"
        const val cmdA55A0346 = "A5 5A 03 46"
        const val cmdA55A0370 = "A5 5A 03 70"
        const val cmdA55A0348 = "A5 5A 03 48"
        const val cmdA55A0402 = "A5 5A 04 02"
        const val cmdA55A0404 = "A5 5A 04 04"
        const val cmdA55A0406 = "A5 5A 04 06"
        const val cmdA55A0399 = "A5 5A 03 99"
        const val cmdA55A0310 = "A5 5A 03 10"
        const val cmdA55A0010 = "A5 5A 00 10"
        const val cmdA55A0601 = "A5 5A 06 01"
        const val cmdA55A0345 = "A5 5A 03 45"
        const val cmdA55A0501 = "A5 5A 05 01"
        const val cmdA55A0349 = "A5 5A 03 49"
        const val cmdA55A0355 = "A5 5A 03 55"
        const val cmdA55A0356 = "A5 5A 03 56"
        const val cmd55AA0502 = "55 AA 05 02"
        const val cmd55AA0503 = "55 AA 05 03"
        const val cmd55AA0504 = "55 AA 05 04"
        const val cmd55AA0102 = "55 AA 01 02"
        const val cmdA55A0008 = "A5 5A 00 08"
        const val cmd55AA0000 = "55 AA 00 00"
        const val cmdA55A0108 = "A5 5A 01 08"
        const val cmd55AA00AA = "55 AA 00 AA"
        const val cmdA55A0208 = "A5 5A 02 08"
        const val cmd55AA0022 = "55 AA 00 22"
        const val cmdA55A0040 = "A5 5A 00 40"
        const val cmd55AA0105 = "55 AA 01 05"
        const val cmdA55A0005 = "A5 5A 00 05"
        const val cmd55AA0103 = "55 AA 01 03"
        const val cmdA55A0105 = "A5 5A 01 05"
        const val cmd55AA0106 = "55 AA 01 06"
        const val cmdA55A0205 = "A5 5A 02 05"
        const val cmd55AA0104 = "55 AA 01 04"
        const val cmdA55A0006 = "A5 5A 00 06"
        const val cmd55AA0003 = "55 AA 00 03"
        const val cmdA55A0006Alias = "A5 5A 00 06"
        const val cmd55AA0007 = "55 AA 00 07"
        const val cmdA55A0106 = "A5 5A 01 06"
        const val cmd55AA000A = "55 AA 00 0A"
        const val cmdA55A0206 = "A5 5A 02 06"
        const val cmd55AA0008 = "55 AA 00 08"
        const val cmdA55A0043 = "A5 5A 00 43"
        const val cmd55AA0107 = "55 AA 01 07"
        const val cmdA55A0143 = "A5 5A 01 43"
        const val cmd55AA0108 = "55 AA 01 08"
        const val cmdA55A0243 = "A5 5A 02 43"
        const val cmd55AA0110 = "55 AA 01 10"
        const val cmdA55A0344 = "A5 5A 03 44"
        const val cmdA55A0111 = "A5 5A 01 11"
        const val cmdA55A0347 = "A5 5A 03 47"
        const val cmd55AA0112 = "55 AA 01 12"
        const val cmdA55A0270Alias = "A5 5A 02 70"
        const val cmd55AA0113 = "55 AA 01 13"
        const val cmdA55A0401 = "A5 5A 04 01"
        const val cmd55AA0114 = "55 AA 01 14"
        const val cmdA55A0403 = "A5 5A 04 03"
        const val cmd55AA0115 = "55 AA 01 15"
        const val cmdA55A0404Alias = "A5 5A 04 04"
        const val cmd55AA0116 = "55 AA 01 16"
        const val cmdA55A0405 = "A5 5A 04 05"
        const val cmd55AA0401 = "55 AA 04 01"
        const val cmdA55A020D = "A5 5A 02 0D"
        const val cmd55AA0402 = "55 AA 04 02"
        const val cmdA55A020E = "A5 5A 02 0E"
        const val cmdA55A1000 = "A5 5A 10 00"
        const val cmdA55A020F = "A5 5A 02 0F"
        const val cmdA55A1001 = "A5 5A 10 01"
        const val cmdA55A0012 = "A5 5A 00 12"
        const val cmdA55A1101 = "A5 5A 11 01"
        const val cmdA55A0240 = "A5 5A 02 40"
        const val cmdA55A1102 = "A5 5A 11 02"
    }

    /**
     * Plain Int constants. Entries named Alias, SecondAlias or ThirdAlias repeat a value held by
     * another entry. For example, protocolConst0, protocolConst0Alias, protocolConst0SecondAlias
     * and protocolConst0ThirdAlias are all 0, so a when over these values would have duplicate
     * branch conditions.
     */
    object ProtocolConstants {
        const val protocolConst0 = 0
        const val protocolConst1 = 1
        const val protocolConst0Alias = 0
        const val protocolConst1Alias = 1
        const val protocolConst1SecondAlias = 1
        const val protocolConst127 = 127
        const val protocolConst31 = 31
        const val protocolConst27 = 27
        const val protocolConst113 = 113
        const val protocolConst114 = 114
        const val protocolConst116 = 116
        const val protocolConst131 = 131
        const val protocolConst102 = 102
        const val protocolConst7 = 7
        const val protocolConst6 = 6
        const val protocolConst7Alias = 7
        const val protocolConst4 = 4
        const val protocolConst5 = 5
        const val protocolConst0SecondAlias = 0
        const val protocolConst0ThirdAlias = 0
        const val protocolConst1ThirdAlias = 1
        const val protocolConst2 = 2
        const val protocolConst3 = 3
        const val protocolConst5Alias = 5
        const val protocolConst6Alias = 6
        /**
         * 255 and 127 are the largest unsigned and signed byte values; 255 stored in a Byte wraps
         * to -1.
         */
        const val protocolConst255 = 255
        const val protocolConst47 = 47
        const val protocolConst31Alias = 31
        const val protocolConst63 = 63
        const val protocolConst79 = 79
        const val protocolConst15 = 15
    }
}
