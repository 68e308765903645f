/*
 * Checks both directions of the frame path for one device. A get request must leave the test
 * communicator as one exact frame. A state frame fed back in must then come out as the same
 * GimbalState, both in the event the registered collector receives and in the device cache.
 */
package com.telnevia.lib.gimbal.parse

import com.telnevia.lib.gimbal.EventCollector
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.TestDevice
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.hex
import com.telnevia.lib.gimbal.plugTestCommunicator
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AkProtocolTest {
    private val device = TestDevice(2)

    @Test
    fun requestFrameGoesOutAndPushedStateReachesCacheAndObservers() {
        val communicator = plugTestCommunicator(device)
        val gimbal = Gimbal.getInstance()
        // Joystick pitch reverse: user parameter 10, read with command 0x20 from the pitch board.
        gimbal.getRequesterProvider(device).generalRequestBuilder.apply {
            addRequest(GetRequest(4))
        }.buildAndExecGet()
        waitFor { communicator.written.isNotEmpty() }
        assertEquals("A5 5A 03 02 20 40 00 01 00 0A 8C 1A", communicator.written[0].hex())

        val collector = EventCollector()
        gimbal.registerObserver(collector)
        // Gimbal state push: follow mode 1 with the timelapse bit, roll 1.5, pitch -5, yaw 12.34.
        communicator.receive(device, "A5 5A 03 03 1E 00 00 08 00 81 96 00 0C FE D2 04 50 44 1A")
        waitFor { collector.events.any { it.requestId == 48 } }
        val expected = GimbalState(1, 12.34f, -5f, 1.5f, 0x50, 1)
        // The same expected value is checked in the observer event and in the cache, so a change
        // that feeds only one of them fails here.
        assertEquals(expected, collector.events.first { it.requestId == 48 }.data)
        assertEquals(expected, gimbal.getCache(device).gimbalState)
    }
}
