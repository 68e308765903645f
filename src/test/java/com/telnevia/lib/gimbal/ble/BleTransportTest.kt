package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.GimbalSession
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.ParamsRequest
import com.telnevia.lib.gimbal.request.SetRequest
import hosts.gimbal.GimbalStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BleTransportTest : GimbalSession() {
    @Test
    fun scanConnectNotifyAndDisconnect() {
        val device = connect()
        assertEquals("MVG460", device.properties.model)

        val events = CopyOnWriteArrayList<ResponseEvent>()
        val states = CopyOnWriteArrayList<ConnectionState>()
        // Implements both observer interfaces and is registered once, collecting response events
        // and connection states into separate lists.
        val observer = object : GimbalEventObserver, EventObserver {
            override fun onResponse(event: ResponseEvent) {
                events += event
            }

            override fun onConnectionStateChanged(device: Device) {
                states += device.connectionState
            }
        }
        Gimbal.getInstance().registerObserver(observer)
        gimbal.pushState(1, 1234, -500, 9000)
        // The event with request id 48 is the one carrying the GimbalState cast below.
        waitFor("the attitude reaches the observer") { events.any { it.requestId == 48 } }
        val state = events.first { it.requestId == 48 }.data as GimbalState
        // pushState's 1234 reads back as 12.34 and 9000 as 90, a factor of 100 each.
        assertEquals(12.34f, state.rollAngle, 0.001f)
        assertEquals(90f, state.courseAngle, 0.001f)

        gimbal.powerOff()
        waitFor("the disconnect is reported") { states.contains(ConnectionState.DISCONNECTED) }
        // State 3 is checked only after the DISCONNECTED event has been seen.
        assertEquals(3, device.gimbalConnectionState)
    }

    @Test
    fun parameterSetIsKeptAndGetReturnsIt() {
        val device = connect()
        // Keys present before the set are excluded, so exactly one new key under 32/ must appear;
        // single throws on none or several.
        val before = gimbal.params.keys.toSet()
        val set = request(device, SetRequest(1, 3), set = true)
        assertNotNull("the set is answered", set)
        val kept = gimbal.params.filterKeys { it !in before && it.startsWith("32/") }.values.single()
        assertEquals(3, kept[0].toInt())

        val got = request(device, GetRequest(1), set = false)
        // The get's only response must carry the 3 written by the set above.
        assertEquals(3, got!!.single().data)
    }

    @Test
    fun legacyParameterSetIsKeptAndGetReturnsIt() {
        val legacy = GimbalStandIn(adapter, "MVG220-3C4D", "00:11:22:33:44:77", legacy = true)
        val device = connect(legacy)
        assertEquals(1, device.properties.protocolType)
        assertNotNull("the set is answered", request(device, SetRequest(1, 3), set = true))
        assertEquals(3, legacy.params.filterKeys { it.startsWith("user/") }.values.single()[0].toInt())

        val got = request(device, GetRequest(1), set = false)
        assertEquals(3, got!!.single().data)
    }

    @Test
    fun aCustomMotorStrengthSetAgainForItsIndexIsCachedAsSetAndAWriteWithNoLinkIsToldAsFailed() {
        val device = connect()
        // Index 50 is set twice, with course 10 and then 40; the cache must end holding 40, from
        // the later set.
        listOf(10, 40).forEach { course ->
            assertNotNull("the set is answered", request(device, SetRequest(43, CustomMotorStrength(50, course, 20, 30)), set = true))
        }
        waitFor("the cache holds the last set") { Gimbal.getInstance().getCache(device).customMotorStrengths?.get(50)?.course == 40 }

        // Releases the BLE connection so the write below finds no link.
        EasyBLE.getInstance().releaseConnection(device)
        var written: Boolean? = null
        Gimbal.getInstance().writerHolder!!.writer.write("probe", device, byteArrayOf(1)) { written = it }
        // Checked without waiting, so the writer must call back false before write returns.
        assertEquals(false, written)
    }

    private fun request(device: BleDevice, request: ParamsRequest, set: Boolean): List<ResponseEvent>? {
        var result: List<ResponseEvent>? = null
        // Both callbacks set done, so the wait ends on failure too; result then stays null, which
        // the callers' assertNotNull catches.
        var done = false
        Gimbal.getInstance().getRequesterProvider(device).generalRequestBuilder.apply {
            callback = object : GeneralParamsRequesterBuilder.Callback {
                override fun onSuccess(responses: MutableList<ResponseEvent>) {
                    result = responses
                    done = true
                }

                override fun onFail(responses: MutableList<ResponseEvent>?) {
                    done = true
                }
            }
            addRequest(request)
            // The same added request goes out as a set or a get, depending on set.
            if (set) buildAndExecSet() else buildAndExecGet()
        }
        waitFor("the request is answered") { done }
        return result
    }
}
