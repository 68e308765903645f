package com.telnevia.lib.gimbal.ota

import android.net.Uri
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.GimbalSession
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.request.SetRequest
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
            val provider = Gimbal.getInstance().getRequesterProvider(gimbalDevice)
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
        assertEquals(100 to 100, outcome.progress.last())
    }

    @Test
    fun akSendUrlFailsWhenTheAddressIsRefused() {
        gimbal.refuseUrl = true
        val outcome = run()
        assertEquals("应答超时达到次数限制", outcome.failure)
    }
}
