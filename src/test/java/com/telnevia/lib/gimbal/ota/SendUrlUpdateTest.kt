package com.telnevia.lib.gimbal.ota

import android.net.Uri
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.GimbalSession
import com.telnevia.lib.gimbal.TestDevice
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendUrlUpdateTest : GimbalSession() {
    private val url = "http://localhost/firmware/icons.bin"

    /** The Wi-Fi page: the network name, then its password, as the user enters them. */
    private inner class WifiOutcome : Outcome(), SendUrlUpdater.Callback {
        override fun onConfigureWifiRequired() {
            // gimbalDevice is lateinit and must be assigned before the updater asks for Wi-Fi, or
            // this throws.
            val provider = Gimbal.getInstance().getRequesterProvider(gimbalDevice)
            // Request 59 gets the name as bytes and request 60 the password as a string, each in
            // its own set.
            provider.generalRequestBuilder.apply { addRequest(SetRequest(59, "lab".toByteArray())) }.buildAndExecSet()
            provider.generalRequestBuilder.apply { addRequest(SetRequest(60, "secret")) }.buildAndExecSet()
        }

        override fun onWifiConnectTimeout() {}
    }

    private lateinit var gimbalDevice: BleDevice

    private fun run(): Outcome {
        gimbalDevice = connect()
        val firmware = Firmware(Firmware.Type.ICON_LIBRARY, Uri.parse(url))
        return update(Gimbal.getInstance().updaterFactory.getUpdater(app, gimbalDevice, firmware)!!, WifiOutcome())
    }

    @Test
    fun akSendUrlRunsToSuccess() {
        val outcome = run()
        assertTrue(outcome.failure, outcome.succeeded)
        assertEquals(url, String(gimbal.firmware["url"]!!))
        // distinct drops repeated pairs, so the pairs may repeat but must go from 50 to 100 to 100
        // to 100 in that order.
        assertEquals(listOf(50 to 100, 100 to 100), outcome.progress.distinct())
    }

    @Test
    fun aResultFromAnotherGimbalDoesNotEndTheUpdate() {
        gimbalDevice = connect()
        val updater = BeforeAkSendUrlUpdater(app, gimbalDevice, Firmware(Firmware.Type.ICON_LIBRARY, Uri.parse(url)))
        val outcome = Outcome()
        updater.setCallback(outcome)
        val sent = gimbal.received.size
        updater.start()
        waitFor("the update asks for the version") { gimbal.received.size > sent }
        fun result(device: GimbalDevice, code: Int) =
            Gimbal.getInstance().internalObservable.dispatchResponse(ResponseEvent(device, null, 76, 0, true, code))
        // A code-5 result from another device comes first and must not end the update; the code-1
        // result for gimbalDevice then ends it, with no failure.
        result(TestDevice(2), 5)
        result(gimbalDevice, 1)
        waitFor("the update ends") { outcome.succeeded || outcome.failure != null }
        assertEquals(null, outcome.failure)
    }

    @Test
    fun akSendUrlFailsWhenTheAddressIsRefused() {
        gimbal.refuseUrl = true
        val outcome = run()
        assertEquals("应答超时达到次数限制", outcome.failure)
    }
}
