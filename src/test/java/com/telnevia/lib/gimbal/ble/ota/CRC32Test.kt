/*
 * Checks that the package's CRC32 gives the standard CRC-32 check value for "123456789", and that
 * two updates over 4 and then 5 bytes end in the same value as one update over all 9.
 */
package com.telnevia.lib.gimbal.ble.ota

import org.junit.Assert.assertEquals
import org.junit.Test

class CRC32Test {
    @Test
    fun checkValueOfStandardInputAndStateAcrossUpdates() {
        val data = "123456789".toByteArray()
        val whole = CRC32()
        whole.update(data, data.size)
        assertEquals(0xCBF43926.toInt(), whole.value)

        val split = CRC32()
        split.update(data.copyOfRange(0, 4), 4)
        split.update(data.copyOfRange(4, 9), 5)
        assertEquals(whole.value, split.value)
    }
}
