/*
 * Gives protocol-level tests a fake transport in place of BLE. TestCommunicator is plugged into
 * the Gimbal singleton as both communicator and data writer: it records every frame the SDK writes
 * and feeds hex frames back through the callback the SDK set on it. plugTestCommunicator waits for
 * the request processor to go idle, swaps any plugged communicator for a fresh one, re-initializes
 * the singleton and opens a connection to a TestDevice. setCallback must therefore have run before
 * connect or receive. EventCollector and Outcome capture what the SDK reports, and waitFor drives
 * the main looper so posted work runs while a test waits.
 */
package com.telnevia.lib.gimbal

import android.app.Application
import android.os.Looper
import cn.wandersnail.commons.observer.Observable
import com.telnevia.lib.gimbal.callback.BoolCallback
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.factory.UpdaterFactory
import com.telnevia.lib.gimbal.property.Properties
import com.telnevia.lib.gimbal.property.PropertiesHolder
import com.telnevia.lib.gimbal.property.Property
import com.telnevia.lib.gimbal.request.ExternalRequester
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.Communicator
import com.telnevia.lib.gimbal.transport.ConnectionListener
import com.telnevia.lib.gimbal.transport.DataWriter
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test bench: a communicator that records what the SDK writes and hands device frames to the SDK
 * as a transport would, plugged into the Gimbal singleton, and one connected device.
 */
class TestDevice(protocolType: Int) : GimbalDevice {
    /**
     * Only the protocol type is set here; getProperties returns this same instance on every call,
     * so tests adjust further properties through it after plugging.
     */
    private val properties = Properties().apply { this.protocolType = protocolType }
    override fun getId() = "test-device"
    override fun getProperties() = properties
    /**
     * Always 2, the value connectAsTheScanPageDoes waits for as connected, so the SDK sees this
     * device as connected without any link.
     */
    override fun getGimbalConnectionState() = 2
    override fun getFirmwareVersion(firmwareType: Firmware.Type): FirmwareVersion? = null
    /**
     * A null property and an unsupported one both give false.
     */
    override fun isPropertySupported(property: Property?) = property?.isSupported == true
}

class TestCommunicator(private val config: Config) : Communicator, DataWriter {
    /**
     * Every written frame, in order; copy-on-write so the test thread can read it while the SDK
     * appends.
     */
    val written = CopyOnWriteArrayList<ByteArray>()
    /**
     * Only setCallback assigns this, and connect and receive throw on null if it never ran.
     */
    var callback: Communicator.Callback? = null
        private set
    private var listener: ConnectionListener? = null

    override fun config() = config
    override fun createAndConnect(device: GimbalDevice, autoReconnect: Boolean) {}
    override fun dataWriter() = this
    override fun externalRequester(): ExternalRequester? = null
    override fun initialize(application: Application, observable: Observable) {}
    override fun setLogEnabled(enable: Boolean) {}
    override fun release() {}
    override fun setCallback(callback: Communicator.Callback) {
        this.callback = callback
    }
    override fun updaterFactory(): UpdaterFactory? = null
    override fun setPackageSize(size: Int) {}
    override fun setPackageWriteDelayMillis(millis: Int) {}
    /**
     * Records the frame and reports success at once, so a write through this communicator never
     * fails.
     */
    override fun write(tag: String, device: GimbalDevice, data: ByteArray, callback: BoolCallback) {
        written += data
        callback.onCall(true)
    }

    /** Opens a connection to the device the way a transport reports it. */
    fun connect(device: GimbalDevice) {
        // The listener returned for the new connection is kept, and reporting state 2 on it marks
        // the device as connected to the SDK.
        listener = callback!!.onConnectionCreated(object : GimbalConnection {
            override fun connect() = true
            override fun getDevice() = device
            override fun setAutoConnectEnabled(enabled: Boolean) {}
            override fun disconnect() = true
            override fun destroy() {}
            override fun isDestroyed() = false
        })
        listener!!.onConnectionStateChange(2)
    }

    /**
     * Each frame is a space-separated hex string, delivered in argument order as data received
     * from this device.
     */
    fun receive(device: GimbalDevice, vararg frames: String) {
        frames.forEach { callback!!.onDataReceive(device, hex(it)) }
    }
}

class EventCollector : GimbalEventObserver {
    val events = CopyOnWriteArrayList<ResponseEvent>()
    override fun onResponse(responseListener: ResponseEvent) {
        events += responseListener
    }
}

/** The outcome of a general params request: null until the callback ran. */
class Outcome : GeneralParamsRequesterBuilder.Callback {
    @Volatile
    var success: Boolean? = null
    @Volatile
    var responses: List<ResponseEvent>? = null

    override fun onSuccess(responses: List<ResponseEvent>) {
        // Copied so the test reads a list that later changes to the SDK's list cannot alter.
        this.responses = ArrayList(responses)
        success = true
    }

    override fun onFail(responses: List<ResponseEvent>?) {
        // A null list on failure stays null, so tests can tell no responses apart from an empty
        // list.
        this.responses = responses?.let { ArrayList(it) }
        success = false
    }
}

/**
 * Tokens must be hex digits separated by single spaces; a double space gives an empty token and
 * toInt throws. "FF" gives 255 from toInt(16), then -1 once toByte keeps the low 8 bits.
 */
fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

/**
 * Two uppercase hex digits per byte, so a hex string round-trips: a byte of -1 prints as FF,
 * because %02X formats a Byte by its unsigned value.
 */
fun ByteArray.hex() = joinToString(" ") { "%02X".format(it) }

/** Plugs a fresh test communicator into the Gimbal singleton and connects a device to it. */
fun plugTestCommunicator(device: GimbalDevice, config: Config = Config()): TestCommunicator {
    val gimbal = Gimbal.getInstance()
    // A request left current by an earlier test ends by timing out; let it end first.
    waitFor { gimbal.requestProcessor.currentTask == null }
    // The old communicator is removed before initialize and plugCommunicator, so the fresh one
    // replaces it rather than sitting beside it.
    if (gimbal.isCommunicatorPlugged) {
        gimbal.removeCommunicator()
    }
    gimbal.initialize(RuntimeEnvironment.getApplication())
    val communicator = TestCommunicator(config)
    gimbal.plugCommunicator(communicator)
    // connect dereferences the callback, so it has to follow plugCommunicator, the only step here
    // after which setCallback can have run.
    communicator.connect(device)
    return communicator
}

/** Runs main-thread work until the condition holds, failing after the timeout. */
fun waitFor(timeoutMillis: Long = 30000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        // Runs the main looper's pending work before each check, so callbacks the SDK posts there
        // are seen by the condition.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(5)
    }
    // Fails the test rather than returning, so a caller never continues past an unmet condition.
    fail("condition not met within $timeoutMillis ms")
}
