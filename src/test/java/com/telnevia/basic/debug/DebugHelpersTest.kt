/*
 * Checks three groups of helpers. Turning internal functions off also leaves the test server.
 * Durations convert to and from clock text. Display width counts wide characters double.
 */
package com.telnevia.basic.debug

import com.telnevia.basic.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class DebugHelpersTest {
    @Test
    fun switchingInternalFunctionsOffAlsoLeavesTheTestServer() {
        DebugSettings.setInternalFunctionsEnabled(true)
        DebugConfig.setServerTestEnvironment(true)
        assertTrue(DebugSettings.isServerTestEnvironment)
        DebugSettings.setInternalFunctionsEnabled(true)
        assertTrue(DebugSettings.isServerTestEnvironment())
        DebugSettings.setInternalFunctionsEnabled(false)
        assertFalse(DebugSettings.isInternalFunctionsEnabled)
        assertFalse(DebugSettings.isServerTestEnvironment())
    }

    @Test
    fun durationsReadAndWriteAsClockText() {
        // Three fields are read as hours, minutes and seconds: 1×3600 + 1×60 + 0 = 3660. Text with
        // only two fields yields 0.
        assertEquals(3660, AppUtils.parseDuration("01:01:00"))
        assertEquals(0, AppUtils.parseDuration("1:01"))
        assertEquals("2:05", AppUtils.formatDuration(125))
        // Under an hour the hour field is dropped; 3725 s is 1 h 2 min 5 s.
        assertEquals("1:02:05", AppUtils.formatDuration(3725))
        // Hours do not wrap at a day: 90061 = 25×3600 + 61.
        assertEquals("25:01:01", AppUtils.formatHms(90061))
    }

    @Test
    fun wideCharactersCountTwiceWhenPadding() {
        assertEquals(3, DeviceUtils.getDisplayWidth("中a"))
        // The width is 2 + 1 = 3, so padding to 5 adds two spaces. Text already wider than the
        // target comes back whole, not cut.
        assertEquals("中a  ", DeviceUtils.padToWidth("中a", 5))
        assertEquals("abcdef", DeviceUtils.padToWidth("abcdef", 3))
    }
}
