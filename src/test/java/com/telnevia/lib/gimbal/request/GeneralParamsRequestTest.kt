/*
 * Exercises the general params requester end to end through the test communicator. The request
 * helper queues one request, picks the set or get path from isSet and returns the Outcome that its
 * callback fills later, so each test waits on success before asserting. One test answers a get and
 * a set by hand and checks the cache after each. The other leaves requests unanswered under a
 * short timeout to count resends.
 */
package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.Config
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.Outcome
import com.telnevia.lib.gimbal.TestDevice
import com.telnevia.lib.gimbal.hex
import com.telnevia.lib.gimbal.plugTestCommunicator
import com.telnevia.lib.gimbal.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Gets and sets through the general params requester on protocol 2, answered by the device or
 * left to time out.
 */
@RunWith(RobolectricTestRunner::class)
class GeneralParamsRequestTest {
    private val device = TestDevice(2)

    private fun request(request: ParamsRequest, resend: Boolean = true): Outcome {
        val outcome = Outcome()
        Gimbal.getInstance().getRequesterProvider(device).generalRequestBuilder.apply {
            addRequest(request)
            setResendWhenTimeout(resend)
            setCallback(outcome)
            if (request.isSet) buildAndExecSet() else buildAndExecGet()
        }
        return outcome
    }

    @Test
    fun answeredGetAndSetUpdateTheCache() {
        val communicator = plugTestCommunicator(device)
        val get = request(GetRequest(4))
        // Feeding the reply only after the get is written keeps it from arriving before the
        // request is sent.
        waitFor { communicator.written.size == 1 }
        // User parameter 10 holds 1.
        communicator.receive(device, "A5 5A 03 03 20 80 00 03 00 0A 01 00 38 56")
        waitFor { get.success != null }
        assertEquals(true, get.success)
        assertEquals(1, get.responses!![0].data)
        assertEquals(1, Gimbal.getInstance().getCache(device).getUserParam(10))

        val set = request(SetRequest(4, 0))
        // The size is 2 because the communicator still holds the earlier get, so the set is
        // written[1].
        waitFor { communicator.written.size == 2 }
        assertEquals("A5 5A 03 02 20 20 00 03 00 0A 00 00 25 4B", communicator.written[1].hex())
        // The acknowledgement carries no value: the cache takes the one the request was sent with.
        communicator.receive(device, "A5 5A 03 03 20 60 00 01 00 0A 59 AA")
        waitFor { set.success != null }
        assertEquals(true, set.success)
        // The parser writes the cache just after it dispatches the acknowledgement.
        waitFor { Gimbal.getInstance().getCache(device).getUserParam(10) == 0 }
    }

    @Test
    fun unansweredRequestIsResentWithinTheTimeoutOnlyWhenAllowedThenFails() {
        // A 400 ms timeout with resends every 100 ms leaves room for about four sends before
        // failure; only two are required, since the timing is not exact.
        val config = Config().apply {
            requestTimeoutMillis = 400
            resendIntervalWhenTimeout = 100
        }
        val communicator = plugTestCommunicator(device, config)
        val resent = request(GetRequest(4))
        waitFor { resent.success != null }
        assertEquals(false, resent.success)
        assertEquals("设备响应超时", resent.responses!![0].description)
        val sent = communicator.written.map { it.hex() }
        assertTrue("sent ${sent.size} times", sent.size >= 2)
        // Every resend must be byte for byte the original get frame.
        assertEquals(setOf("A5 5A 03 02 20 40 00 01 00 0A 8C 1A"), sent.toSet())

        // Cleared so the count below sees only the request that is not resent.
        communicator.written.clear()
        val once = request(GetRequest(4), resend = false)
        waitFor { once.success != null }
        assertEquals(false, once.success)
        assertEquals(1, communicator.written.size)
    }
}
