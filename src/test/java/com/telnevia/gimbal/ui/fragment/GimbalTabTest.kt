/*
 * Robolectric tests that drive the gimbal tab of HomeActivity against a GimbalStandIn advertising
 * on the shadowed Bluetooth adapter. start() takes the launcher path first: a returning, logged-in
 * user passes the splash, is granted exactly what it asks for, and lands in the HomeActivity that
 * the splash starts. Each test first calls connect(). It then acts on the gimbal (battery, state
 * push, keys, power off) or on the tab (settings dialog, drag, language change, tilt page).
 * Because BLE and the gimbal run on real threads, every expectation is polled through waitFor
 * until the tab, the gimbal's params or its received frames agree.
 */
package com.telnevia.gimbal.ui.fragment

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import com.telnevia.basic.model.entity.User
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.R
import com.telnevia.gimbalCamera.R as AppR
import com.telnevia.gimbal.ui.activity.SomatosensoryActivity
import com.telnevia.gimbal.widget.PullSwitchView
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.ui.activity.HomeActivity
import com.telnevia.gimbalCamera.ui.activity.MultiLanguageActivity
import com.telnevia.gimbalCamera.ui.activity.SettingsActivity
import com.telnevia.gimbalCamera.ui.activity.SplashActivity
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.waitWithClock
import com.telnevia.router.gimbal.GimbalStateObserver
import hosts.gimbal.GimbalStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/**
 * The gimbal tab as home shows it, against the gimbal stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GimbalTabTest {
    /**
     * The gimbal advertised in start(); the language test brings up a second one alongside it and
     * switches this one off.
     */
    private lateinit var gimbal: GimbalStandIn
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var adapter: BluetoothAdapter

    @Before
    fun start() {
        val app = MyApplication.instance
        // The adapter is enabled before the gimbal appears, so the tab's scan has a working
        // adapter to find it on.
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        gimbal = GimbalStandIn(adapter, "MVG460-1A2B", "00:11:22:33:44:55")
        // Appears before HomeActivity is built, so the tab's first scan can already see it.
        gimbal.appear()
        // from the launcher as a returning user: the splash's permissions granted when it asks, and no other
        app.isFirstRun = false
        // A saved login with isFirstRun false sends the splash to HomeActivity instead of the
        // privacy notice or login.
        User().apply { uniqueId = "tab@mail.test"; account = User.generateAccount(uniqueId, User.ACCOUNT_TYPE_EMAIL) }.saveLoginUser()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Only the permissions the splash actually requested are granted. An all-zero result array
        // reports each of them as PERMISSION_GRANTED.
        val asked = shadowOf(splash.get()).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        splash.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The splash starts its next activity only after the looper clock moves on, so one second
        // is idled before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // HomeActivity is built from the very intent the splash started, so it gets the extras the
        // splash put on it.
        home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash.get()).nextStartedActivity).setup()
        splash.pause().stop().destroy()
    }

    @After
    fun stop() {
        // Destroys home, which setup left resumed, so its BLE and gimbal listeners stop between
        // tests.
        home.pause().stop().destroy()
    }

    /**
     * Moves the looper clock no faster than the wall clock, letting the real threads (BLE, the stand-in) run
     * between steps: their delayed work and the connect timeouts wait on that clock, the auto-connect on the
     * wall clock.
     */
    private fun waitFor(what: String, seconds: Int = 40, condition: () -> Boolean) = waitWithClock(what, seconds, condition)

    /**
     * A getter, so each use looks the views up again through the current activity. rootView widens
     * the search from the pull view to the whole window.
     */
    private val tab get() = home.get().findViewById<View>(R.id.pullSwitchView).rootView
    private fun text(id: Int) = tab.findViewById<TextView>(id).text.toString()
    /**
     * Null until BleManager has a device, so callers use ?. or !! only after connect().
     */
    private val device get() = BleManager.latestDevice

    /** Connects as a user does: the tab scans, and the gimbal found is tapped unless it connects by itself. */
    private fun connect() {
        val list = tab.findViewById<ListView>(R.id.lvDevices)
        waitFor("the gimbal is found or connected") {
            // Either outcome ends the wait: the gimbal auto-connected, or the device list is shown
            // with at least one row to tap.
            device?.isConnected == true || (list.visibility == View.VISIBLE && list.adapter.count > 0)
        }
        if (device?.isConnected != true) {
            // The first row is built from the adapter, and its layoutContent is clicked directly
            // rather than through the ListView's item click.
            list.adapter.getView(0, null, list).findViewById<View>(R.id.layoutContent).performClick()
        }
        // A visible layoutDevice is the connected page; it turns GONE again when the link is lost.
        waitFor("the tab shows the gimbal") { tab.findViewById<View>(R.id.layoutDevice).visibility == View.VISIBLE }
    }

    @Test
    fun scanFindsTheGimbalAndTheTabShowsItWithBatteryAndMode() {
        connect()
        // The tab shows the model from the connected device's properties, not the advertised name.
        assertEquals(device!!.properties.officialModel, text(R.id.tvDeviceName))
        gimbal.battery = 65
        // The first value is the one the tab shows as its mode (2 here, checked below). The other
        // three are only pushed along with it.
        gimbal.pushState(2, 100, 200, 300)
        // Battery and mode arrive asynchronously in the same state, so once the battery text
        // matches, the mode is checked without waiting.
        waitFor("battery and mode shown") { text(R.id.tvBattery) == home.get().getString(R.string.gimbal_battery_level, 65) }
        assertEquals(home.get().getString(R.string.gimbal_follow_mode, 2), text(R.id.tvMode))
    }

    @Test
    fun aSceneOrARestoreChosenInTheSettingsDialogIsWhatTheGimbalHolds() {
        connect()
        val entries = tab.findViewById<ListView>(R.id.lvEntries)
        // Entry 0 opens the settings dialog.
        entries.performItemClick(entries, 0, 0)
        val settings = ShadowDialog.getLatestDialog()
        val scenes = settings.findViewById<RadioGroup>(R.id.rgSceneMode)
        // The dialog fills its radio group from the gimbal, so the test waits for normal to be
        // checked before changing it.
        waitFor("the dialog read the gimbal") { scenes.checkedRadioButtonId == R.id.rbSceneNormal }
        scenes.check(R.id.rbSceneSport)
        settings.findViewById<View>(R.id.btnSave).performClick()
        // Saving with the sport button checked must leave 2 as the first byte of the gimbal's "48"
        // param.
        waitFor("the gimbal holds the sport scene") { gimbal.params["48"]?.get(0)?.toInt() == 2 }

        settings.findViewById<View>(R.id.btnRestore).performClick()
        // Restore asks for confirmation first; the OK in that newest dialog sends it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        // After a restore the gimbal no longer holds a "48" param at all.
        waitFor("the gimbal is back to its defaults") { gimbal.params["48"] == null }
    }

    @Test
    fun theScanPageDraggedOpenCountsAsOpenAndTheConnectedPageClosesIt() {
        connect()
        val pull = tab.findViewById<PullSwitchView>(R.id.pullSwitchView)
        // The drop is 60% of the view's height, e.g. 0.6 × 1000 px = 600 px.
        val drop = pull.height * 0.6f
        // Down at y=10, then move and up at y=10+drop. Event times are i×2000 ms, i.e. 0, 2000 and
        // 4000 ms.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to drop, MotionEvent.ACTION_UP to drop).forEachIndexed { i, (action, y) ->
            pull.onTouchEvent(MotionEvent.obtain(0, i * 2000L, action, 10f, 10f + y, 0))
        }
        // Lets the drag's settle run before the fragment's state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // single() fails if home holds no GimbalMainFragment or more than one.
        val main = home.get().supportFragmentManager.fragments.filterIsInstance<GimbalMainFragment>().single()
        assertTrue(main.isScanPageVisible)
        main.showConnectedPage(false, device!!.properties)
        // Showing the connected page must scroll the pull view back to its top.
        assertEquals(0, pull.scrollY)
    }

    /** Switches [gimbal] off: the tab returns to its scan page and warns of the lost link. */
    private fun switchOffIsTold(gimbal: GimbalStandIn) {
        gimbal.powerOff()
        waitFor("the tab returns to its scan page") { tab.findViewById<View>(R.id.layoutDevice).visibility == View.GONE }
        // The warning is searched for in every dialog still showing, by a depth-first text match
        // on its view tree.
        val warning = ShadowDialog.getShownDialogs().any { d ->
            d.isShowing && findText(d.window!!.decorView, home.get().getString(R.string.msg_bt_disconnected))
        }
        assertTrue("the disconnect warning is shown", warning)
    }

    @Test
    fun gimbalSwitchedOffShowsTheWarningAndTheTabReturnsToScanning() {
        connect()
        switchOffIsTold(gimbal)
    }

    @Test
    fun afterALanguageChangeTheTabFollowsTheGimbalAndConnectsTheNextOne() {
        connect()
        // Me, Settings, Language, Deutsch, Save: home is recreated
        home.get().findViewById<View>(AppR.id.tabMine).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        home.get().findViewById<View>(AppR.id.itemSettings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        settings.get().findViewById<View>(AppR.id.itemMultiLanguage).performClick()
        val languages = Robolectric.buildActivity(MultiLanguageActivity::class.java, shadowOf(settings.get()).nextStartedActivity).setup()
        val list = languages.get().findViewById<ListView>(AppR.id.lv)
        // first() throws if no row reads "Deutsch", failing the test there.
        val german = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).findViewById<TextView>(AppR.id.tvName).text == "Deutsch" }
        list.performItemClick(null, german, german.toLong())
        // tvEnd saves the choice; the idle after it lets home be recreated.
        languages.get().findViewById<View>(AppR.id.tvEnd).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // These controllers are not destroyed in stop(), so they are destroyed here.
        languages.destroy()
        settings.destroy()

        // After the recreation the tab must still show the gimbal, which stayed connected
        // throughout.
        waitFor("the gimbal that stayed on is shown") { tab.findViewById<View>(R.id.layoutDevice).visibility == View.VISIBLE }
        switchOffIsTold(gimbal)
        // Has a different name and address from the first gimbal, and appears only after that one
        // is off, so the scan in connect() finds this one.
        val next = GimbalStandIn(adapter, "MVG460-3C4D", "00:11:22:33:44:66").apply { appear() }
        connect()
        next.battery = 55
        next.pushState(1, 0, 0, 0)
        waitFor("its battery shown") { text(R.id.tvBattery) == home.get().getString(R.string.gimbal_battery_level, 55) }
    }

    @Test
    fun aKeyPressReachesTheModulesObservers() {
        connect()
        var pressed = 0
        // Registers on the module's gimbal service and counts photo-key-down callbacks.
        GimbalModule.getInstance().getGimbalService().register(object : GimbalStateObserver {
            override fun onPhotoKeyDown() {
                pressed++
            }
        })
        // Two key values are pushed in turn; the observer must be told of a photo key down.
        gimbal.pushKeys(0xDF)
        gimbal.pushKeys(0xFF)
        // Uses a 20-second limit in place of the default 40.
        waitFor("the key press arrives", 20) { pressed > 0 }
    }

    @Test
    fun tiltingThePhoneOnTheTiltPageTurnsTheGimbal() {
        connect()
        val entries = tab.findViewById<ListView>(R.id.lvEntries)
        // Entry 4 starts SomatosensoryActivity, whose intent is taken from home's started
        // activities.
        entries.performItemClick(entries, 4, 0)
        val page = Robolectric.buildActivity(SomatosensoryActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        val sensors = shadowOf(page.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The orientation sensor is registered with the shadow SensorManager before btStart is
        // clicked.
        val orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION).also { sensors.addSensor(it) }
        page.get().findViewById<View>(R.id.btStart).performClick()
        // the page compares the angles on a 50 ms tick, so the phone tilts on until the gimbal hears of it
        var pitch = 0f
        // Every poll sends one more event with pitch raised by 1, giving 1, 2, 3, and so on, until
        // a matching frame shows up in gimbal.received.
        waitFor("the gimbal is told to pitch") {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(floatArrayOf(0f, ++pitch, 0f)).build())
            // joystick frames (0x0E): course 0, pitch at its full 255
            gimbal.received.any { it[4].toInt() == 0x0E && it.copyOfRange(9, 14).contentEquals(byteArrayOf(0, 0, 0, -1, 0)) }
        }
        page.pause().stop().destroy()
    }

    /**
     * Depth-first search for a TextView whose whole text equals s; other view types never match.
     */
    private fun findText(v: View, s: String): Boolean = when (v) {
        is TextView -> v.text.toString() == s
        is android.view.ViewGroup -> (0 until v.childCount).any { findText(v.getChildAt(it), s) }
        else -> false
    }
}
