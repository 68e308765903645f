/*
 * Robolectric tests that build the module's activities and dialogs, check that each one shows a
 * view its layout must contain, and drive a few controls to see the result reach the caller.
 * Activities come from start(), which records every controller in screens so that close() can
 * destroy them after each test. Dialog views are read through shown(), which searches only the
 * most recently shown dialog. Every lookup therefore has to follow the matching show() and come
 * before another dialog opens. The duration tests combine show(), idling the main looper and
 * synthetic touch drags from turnUp() on WheelView.
 */
package com.telnevia.gimbal.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.GimbalMainActivity
import com.telnevia.gimbal.ui.activity.RemoteControlActivity
import com.telnevia.gimbal.ui.activity.RemoteJoystickActivity
import com.telnevia.gimbal.ui.activity.SomatosensoryActivity
import com.telnevia.gimbal.ui.activity.advancesettings.FollowSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.HorizontalCalibrationActivity
import com.telnevia.gimbal.ui.activity.advancesettings.JoystickSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.ModeKeyConfigActivity
import com.telnevia.gimbal.ui.activity.advancesettings.MotorStrengthActivity
import com.telnevia.gimbal.ui.activity.advancesettings.SceneSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.TriggerKeyConfigActivity
import com.telnevia.gimbal.ui.dialog.ConfigureNetworkDialog
import com.telnevia.gimbal.ui.dialog.ConnectingDialog
import com.telnevia.gimbal.ui.dialog.ForcedUpgradeDialog
import com.telnevia.gimbal.ui.dialog.RestoreDeviceDefaultDialog
import com.telnevia.gimbal.ui.dialog.ScanConnectDialog
import com.telnevia.gimbal.ui.dialog.SelectDurationDialog
import com.telnevia.gimbal.ui.dialog.TimelapsePathDialog
import com.telnevia.gimbal.ui.fragment.RemoteControlFragment
import com.telnevia.gimbal.ui.fragment.RemoteJoystickFragment
import com.telnevia.gimbal.widget.wheelview.WheelView
import com.telnevia.lib.gimbal.ble.BleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The module's activities and dialogs open with their layouts and do what their controls say.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleScreensTest {
    /**
     * Every controller that start() created in the current test, kept so that close() can destroy
     * each one afterwards.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    /**
     * setup() runs the lifecycle through create, start and resume and makes the window visible.
     * The returned activity therefore has its layout inflated and its fragments attached before
     * any assertion runs.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { screens += it }.get()

    /**
     * JUnit runs this after every test, even after a failed assertion, and the activities are
     * destroyed in the order they were started.
     */
    @After
    fun close() = screens.forEach { it.destroy() }

    /**
     * The caller picks the view type, as shown<WheelView>(R.id.wheelSecond) does for the wheels.
     */
    private fun <T : View> shown(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun remotePagesHostTheirFragmentInTheContainer() {
        val joystick = start(RemoteJoystickActivity::class.java)
        // The container must be a FrameLayout; being present is not enough.
        assertTrue(joystick.findViewById<View>(R.id.container) is FrameLayout)
        // By the end of setup() the activity has put its fragment into the container, so the
        // fragment manager can already resolve it by the container id.
        assertTrue(joystick.supportFragmentManager.findFragmentById(R.id.container) is RemoteJoystickFragment)
        val remote = start(RemoteControlActivity::class.java)
        assertTrue(remote.supportFragmentManager.findFragmentById(R.id.container) is RemoteControlFragment)
    }

    @Test
    fun eachActivityOpensWithItsLayout() {
        // Each activity class is paired with one view id from its layout; a null lookup means the
        // layout did not load.
        val pages = mapOf(
            GimbalMainActivity::class.java to R.id.container,
            SomatosensoryActivity::class.java to R.id.tvAngleValue,
            FollowSettingsActivity::class.java to R.id.sbCourseDead,
            HorizontalCalibrationActivity::class.java to R.id.rvHorizontal,
            JoystickSettingsActivity::class.java to R.id.sw_heading_reverse,
            ModeKeyConfigActivity::class.java to R.id.lv,
            MotorStrengthActivity::class.java to R.id.rg_motor_custom,
            SceneSettingsActivity::class.java to R.id.rgSceneMode,
            TriggerKeyConfigActivity::class.java to R.id.recyclerView,
        )
        // The class's simple name is the failure message, so a failing entry names its page. Each
        // start() adds to screens, so all nine pages stay alive until close().
        pages.forEach { (type, id) -> assertNotNull(type.simpleName, start(type).findViewById<View>(id)) }
    }

    @Test
    fun eachDialogOpensWithItsLayout() {
        // A plain FragmentActivity is enough to host every dialog below.
        val activity = start(FragmentActivity::class.java)
        // RestoreDeviceDefaultDialog takes a BleDevice, built here around a BluetoothDevice from
        // Robolectric's shadow default adapter.
        val device = BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        val dialogs = listOf(
            ConnectingDialog(activity) to R.id.ivConnecting,
            RestoreDeviceDefaultDialog(device, activity) to R.id.layoutConfirm,
            ScanConnectDialog(activity) to R.id.layoutScan,
            ConfigureNetworkDialog(activity) to R.id.viewPager,
            TimelapsePathDialog(activity) to R.id.gimbalVpager,
        )
        // The dialogs are handled one at a time: show, look the id up, dismiss. shown() only reads
        // the latest dialog, and the next show() would replace it.
        dialogs.forEach { (dialog, id) ->
            dialog.show()
            assertNotNull(dialog.javaClass.simpleName, shown<View>(id))
            dialog.dismiss()
        }
    }

    @Test
    fun forcedUpgradeDialogClosesByItsButtonAndTellsTheCaller() {
        var closed = false
        // setOnCloseClickListener hands the dialog back, which lets the listener be set in the
        // same expression that builds the dialog. The listener only records that it ran.
        val dialog = ForcedUpgradeDialog(start(Activity::class.java)).setOnCloseClickListener { closed = true }
        dialog.show()
        shown<View>(R.id.btCloseDialog).performClick()
        // The button must do both things: dismiss the dialog and call the listener.
        assertFalse(dialog.isShowing)
        assertTrue(closed)
    }

    /** Drags the wheel up by one of its five rows, which turns it to the next item. */
    private fun turnUp(wheel: WheelView) {
        val time = SystemClock.uptimeMillis()
        // One row is a fifth of the wheel's height. For a 500 px wheel, row is 100, the finger
        // goes down at 200 and lifts at 99. That is an upward drag of 101 px, just over one row.
        val row = wheel.height / 5f
        // The x coordinate stays at 10 in every event, so the drag is purely vertical.
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 2 * row, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10f, row - 1, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10f, row - 1, 0))
    }

    @Test
    fun durationDialogShowsTheGivenTimeAndReturnsWhatTheWheelsPick() {
        var picked: String? = null
        // The second argument is the start value in hours, minutes and seconds; the lambda
        // receives the text the dialog returns on OK.
        SelectDurationDialog(start(Activity::class.java), "01:02:59") { picked = it }.show()
        // Idles the main looper so that tasks the dialog posted while showing run before the
        // wheels are read.
        shadowOf(Looper.getMainLooper()).idle()
        val seconds = shown<WheelView>(R.id.wheelSecond)
        // Each wheel's currentItem equals its field's value: 01 gives 1, 02 gives 2 and 59 gives
        // 59.
        assertEquals(listOf(1, 2, 59), listOf(R.id.wheelHour, R.id.wheelMinute, R.id.wheelSecond).map { shown<WheelView>(it).currentItem })
        // the seconds wheel is cyclic: one row past 59 is 00
        turnUp(seconds)
        // Only the seconds field changes; hours and minutes come back as they were, each written
        // with two digits.
        shown<View>(R.id.tvOk).performClick()
        assertEquals("01:02:00", picked)
    }

    @Test
    fun durationInSecondsShowsOnlyTheSecondsWheelAndItsRemainder() {
        var picked: String? = null
        // A value without colons is taken as seconds alone.
        SelectDurationDialog(start(Activity::class.java), "125") { picked = it }.show()
        assertEquals(View.GONE, shown<View>(R.id.wheelHour).visibility)
        assertEquals(View.GONE, shown<View>(R.id.wheelMinute).visibility)
        shown<View>(R.id.tvOk).performClick()
        // 125 seconds are two minutes and 5 seconds (125 − 2 × 60 = 5), and only that remainder
        // comes back.
        assertEquals("5", picked)
    }
}
