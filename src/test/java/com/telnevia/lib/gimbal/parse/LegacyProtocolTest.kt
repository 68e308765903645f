/*
 * Checks the legacy command path for TestDevice(1): a version get and a system parameter set must
 * each leave as exact frames, and hand-written replies must complete them. The version test
 * follows the reply into the Outcome callback and the firmware cache. The set test checks that the
 * set frame is followed by a query, and that the query's reply becomes a successful event with
 * requestId 77.
 */
package com.telnevia.lib.gimbal.parse

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.Outcome
import com.telnevia.lib.gimbal.TestDevice
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.hex
import com.telnevia.lib.gimbal.plugTestCommunicator
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SysParamSetRequest
import com.telnevia.lib.gimbal.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Protocols 0 and 1: string commands from GimbalProtocol, replies read by ResponseParser.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyProtocolTest {
    private val device = TestDevice(1)

    @Test
    fun gimbalVersionIsReadAsPitchSystemParameter127() {
        val communicator = plugTestCommunicator(device)
        val outcome = Outcome()
        Gimbal.getInstance().getRequesterProvider(device).generalRequestBuilder.apply {
            addRequest(GetRequest(20))
            setCallback(outcome)
        }.buildAndExecGet()
        waitFor { communicator.written.isNotEmpty() }
        assertEquals("A5 5A 02 06 01 7F 81 E3", communicator.written[0].hex())

        // Reply: value 0x0412 for parameter 127.
        communicator.receive(device, "A5 5A 03 06 03 12 04 7F 06 F6")
        waitFor { outcome.success != null }
        // 0x0412 is 1042, which the cache shows below as the version name 1.042.
        val version = FirmwareVersion(Firmware.Type.GIMBAL, 0x0412)
        assertEquals(true, outcome.success)
        // Compared as strings, so this check rests on FirmwareVersion.toString rather than on
        // equality.
        assertEquals(version.toString(), outcome.responses!![0].data.toString())
        assertEquals("1.042", Gimbal.getInstance().getCache(device).getFirmwareVersion(Firmware.Type.GIMBAL)!!.versionName())
    }

    @Test
    fun systemParameterSetIsConfirmedByTheQueryThatFollowsIt() {
        val communicator = plugTestCommunicator(device)
        // Registered before the set is sent, so the collector is in place when the reply arrives.
        val events = Gimbal.getInstance().let { gimbal ->
            val collector = com.telnevia.lib.gimbal.EventCollector()
            gimbal.registerObserver(collector)
            collector.events
        }
        Gimbal.getInstance().getRequesterProvider(device).sysParamRequestBuilder.apply {
            // 300 is 0x012C, which appears low byte first as 2C 01 in the set frame and again in
            // the reply.
            setRequest(SysParamSetRequest(77, 0x10, 300))
        }.buildAndExecute()
        // a frame left over from an earlier test may come first: the set is followed by its query
        val set = "A5 5A 00 08 04 10 00 2C 01 49 CC"
        // Waits until the set frame is present and is not the last one written, so the frame after
        // it can be read.
        waitFor { communicator.written.map { it.hex() }.let { it.indexOf(set) in 0 until it.size - 1 } }
        val frames = communicator.written.map { it.hex() }
        assertEquals("A5 5A 00 06 01 10 A0 93", frames[frames.indexOf(set) + 1])

        // The query reply echoes the value just set, which confirms the set.
        communicator.receive(device, "A5 5A 03 06 03 2C 01 10 1E 4A")
        waitFor { events.any { it.requestId == 77 } }
        val event = events.first { it.requestId == 77 }
        assertTrue(event.result)
        assertEquals(1, event.respType)
        assertEquals(GimbalParam(0x10, 0), event.data)
    }
}
