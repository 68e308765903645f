package com.telnevia.lib.gimbal

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.ble.callback.ScanListener
import com.telnevia.lib.gimbal.ble.BleConfig
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.ota.Updater
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import hosts.gimbal.GimbalStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the splash asks the user for (SplashPresenter), and all that a gimbal test grants. */
val splashPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE)

/**
 * Starts the SDK the way GimbalModule.initGimbalModule does, with a gimbal stand-in in range, and ends it
 * the way destroyGimbalModule does.
 */
abstract class GimbalSession {
    protected lateinit var app: Application
    protected lateinit var gimbal: GimbalStandIn
    protected lateinit var adapter: BluetoothAdapter

    @Before
    fun startSdk() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*splashPermissions)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        gimbal = GimbalStandIn(adapter, "MVG460-1A2B", "00:11:22:33:44:55")
        // a session an earlier test class left open is ended first, as destroyGimbalModule ends it
        Gimbal.getInstance().removeCommunicator()
        Gimbal.getInstance().initialize(app)
        BleManager.plugCommunicatorIntoGimbal()
        BleManager.loadProperties("file:///android_asset/gimbal-properties-ble.xml")
        (Gimbal.getInstance().config as BleConfig).apply {
            setSearchable("MVG460", true)
            setSearchable("MVG220", true)
        }
    }

    @After
    fun stopSdk() {
        Gimbal.getInstance().removeCommunicator()
    }

    /** Runs an update as the firmware page does, and returns what its callback heard when it ended. */
    protected fun update(updater: Updater, outcome: Outcome = Outcome()): Outcome {
        updater.enableLog()
        updater.setCallback(outcome)
        updater.start()
        waitFor("the update ends", 30) { outcome.succeeded || outcome.failure != null }
        return outcome
    }

    open class Outcome : Updater.Callback {
        val progress = CopyOnWriteArrayList<Pair<Int, Int>>()
        @Volatile var succeeded = false
        @Volatile var failure: String? = null

        override fun onProgress(current: Int, total: Int) {
            progress += current to total
        }

        override fun onStart() {}
        override fun onFail(errorMessage: String) {
            failure = errorMessage
        }

        override fun onSuccess() {
            succeeded = true
        }

        override fun onCancel() {}
        override fun onConnectionStateChange(result: Int) {}
        override fun onLog(level: Int, message: String) {}
        override fun onFinishing() {}
    }

    protected fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) = waitWithClock(what, seconds, condition)

    /** Scans, connects as the scan page does and waits until the data channel is open. */
    protected fun connect(standIn: GimbalStandIn = gimbal): BleDevice = connectAsTheScanPageDoes(standIn)
}

/**
 * Moves the looper clock no faster than the wall clock until the condition holds: the stand-in's delayed answers
 * wait on that clock, the SDK's timeouts on the wall clock.
 */
fun waitWithClock(what: String, seconds: Int = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    assertTrue(what, condition())
}

/** The stand-in appears, is found by a scan and connected as the scan page does; waits until the data channel is open. */
fun connectAsTheScanPageDoes(standIn: GimbalStandIn, seconds: Int = 30): BleDevice {
    standIn.appear()
    var found: BleDevice? = null
    EasyBLE.getInstance().addScanListener(object : ScanListener {
        override fun onScanStart() {}
        override fun onScanStop() {}
        override fun onScanError(errorCode: Int, errorMsg: String) {}
        override fun onScanResult(device: Device, isConnectedBySys: Boolean) {
            if (found == null) found = device as BleDevice
        }
    })
    EasyBLE.getInstance().startScan()
    waitWithClock("a gimbal is found", seconds) { found != null }
    EasyBLE.getInstance().stopScan()
    val device = found!!
    var open = false
    val observer = object : EventObserver {
        override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
            open = open || isEnabled
        }
    }
    Gimbal.getInstance().registerObserver(observer)
    BleManager.connect(device, true)
    waitWithClock("connected", seconds) { open && device.gimbalConnectionState == 2 }
    Gimbal.getInstance().unregisterObserver(observer)
    return device
}
