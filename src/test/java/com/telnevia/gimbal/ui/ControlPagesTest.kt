package com.telnevia.gimbal.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.Wifi
import com.telnevia.data.local.source.WifiDataSource
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.gimbal.ui.activity.RemoteControlActivity
import com.telnevia.gimbal.ui.activity.RemoteJoystickActivity
import com.telnevia.gimbal.widget.JoystickSurfaceView
import com.telnevia.lib.gimbal.GimbalSession
import com.telnevia.router.gimbal.IAutoMoveController
import com.telnevia.router.gimbal.ISingleTimeMoveController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The control pages and services with a gimbal stand-in connected: what the user does reaches the gimbal as
 * the frames the code sends.
 */
@RunWith(RobolectricTestRunner::class)
class ControlPagesTest : GimbalSession() {

    /** Frames of one command id that the gimbal received, as their payloads. */
    private fun payloads(id: Int) = gimbal.received.filter { (it[4].toInt() and 0xFF) == id }.map { it.copyOfRange(9, it.size - 2) }

    /**
     * Little-endian 16-bit field at offset at; the high byte is not masked, so it keeps its sign.
     * For example, bytes 0xE1 0x00 give 225, and 0x0C 0xFE give -500.
     */
    private fun int16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) or (b[at + 1].toInt() shl 8))

    /**
     * Moves the main looper's clock forward by millis and runs what falls due in that time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down and move events share one timestamp; the pad only reads the action and the
        // position.
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    private fun joystickPage() = Robolectric.buildActivity(RemoteJoystickActivity::class.java).setup().get()

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun draggingThePadRightTurnsTheCourseAndLettingGoStopsIt() {
        connect()
        val pad = joystickPage().findViewById<JoystickSurfaceView>(R.id.joystick)
        // the host has no surfaces: the pad draws onto a 400 x 400 one as a phone's would
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        // Delegates everything else to the pad's real holder and swaps in the bitmap canvas for
        // drawing.
        val holder = object : SurfaceHolder by pad.holder {
            override fun lockCanvas(): Canvas = canvas
            override fun unlockCanvasAndPost(c: Canvas?) {}
        }
        // The pad keeps its own holder in a private field; it is replaced so that its draw calls
        // reach the bitmap.
        JoystickSurfaceView::class.java.getDeclaredField("surfaceHolder").apply { isAccessible = true }.set(pad, holder)
        pad.surfaceCreated(holder)
        // knob 155 px wide at 122, so the pad reaches 102 px: half of it to the right is half speed
        touch(pad, MotionEvent.ACTION_DOWN, 200f, 200f)
        // 51 px right of the 200, 200 centre, which is half of the 102 px reach.
        touch(pad, MotionEvent.ACTION_MOVE, 251f, 200f)
        // A frame with 225 at offset 1 and 0 at offset 3 must arrive.
        waitFor("the gimbal turns") { payloads(0x0E).any { int16(it, 1) == 225 && int16(it, 3) == 0 } }
        touch(pad, MotionEvent.ACTION_UP, 251f, 200f)
        // Only the latest 0x0E frame counts: on release it must have both fields at 0.
        waitFor("the gimbal stops") { payloads(0x0E).last().let { int16(it, 1) == 0 && int16(it, 3) == 0 } }
    }

    @Test
    fun resetOnTheJoystickPageSendsTheGimbalBackToItsStartPosition() {
        connect()
        joystickPage().findViewById<View>(R.id.btnReset).performClick()
        // The latest 0x33 frame must start with 2.
        waitFor("the gimbal is sent back") { payloads(0x33).lastOrNull()?.get(0)?.toInt() == 2 }
    }

    @Test
    fun remoteControlOffersItsFirmwareUpdateAndLeavesWhenTheRemoteIsGone() {
        connect()
        val controller = Robolectric.buildActivity(RemoteControlActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnUpdate).performClick()
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(FirmwareUpdateEntranceActivity::class.java.name, started.component!!.className)
        // The page must open FirmwareUpdateEntranceActivity with the int extra type set to 8.
        assertEquals(8, started.getIntExtra("type", 0))
        gimbal.powerOff()
        waitFor("disconnected") { GimbalModule.getInstance().getCurrentDevice()?.isConnected != true }
        // The pause and resume cycle happens after the disconnect; the page must be finishing once
        // it resumes.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun timelapsePathOfTwoPointsRunsForItsDurationAndStopsWhenReopened() {
        connect()
        val page = joystickPage()
        page.findViewById<View>(R.id.btnTimelapsePath).performClick()
        // The latest 0x38 frame must start with 1 before the path dialog is used.
        waitFor("path mode on") { payloads(0x38).lastOrNull()?.get(0)?.toInt() == 1 }
        idle(100)
        val list = dialogView(R.id.lvGimbalTimeLapse) as ListView
        listOf(1000 to -500, 4500 to 1500).forEachIndexed { i, (course, pitch) ->
            gimbal.angles[0] = course
            gimbal.angles[2] = pitch
            // A short idle lets the page take in the new angles before the click.
            idle(10)
            // Clicks the last row. The list holds one row more than the points it has, so it grows
            // from 1 to 2, then 3.
            list.performItemClick(null, list.adapter.count - 1, 0)
            waitFor("point ${i + 1} added") { list.adapter.count == i + 2 }
        }
        dialogView(R.id.btGimbalNextStep).performClick()
        // Two steps on from the point list before the path starts.
        dialogView(R.id.btGimbalNextStep).performClick()
        waitFor("the path runs") { gimbal.timelapseRunning && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(1, payloads(0x57).single()[0].toInt())
        val points = payloads(0x58).single()
        // One 0x58 frame carries all four values as signed 16-bit fields, in order: point one's
        // course and pitch, then point two's.
        assertEquals(listOf(1000, -500, 4500, 1500), (0 until 4).map { int16(points, 2 * it).toShort().toInt() })
        // Pressing the same button again while the path runs stops it.
        page.findViewById<View>(R.id.btnTimelapsePath).performClick()
        waitFor("the path stops") { !gimbal.timelapseRunning }
    }

    @Test
    fun autoMoveTurnsTheGimbalToEachPointInTurn() {
        connect()
        val module = GimbalModule.getInstance()
        // Callbacks may come off the main thread, so a thread-safe list collects them.
        val calls = CopyOnWriteArrayList<String>()
        val auto = module.getAutoMoveController()
        auto.setCallback(object : IAutoMoveController.Callback {
            override fun onArrive(needWait: Boolean, axis: Int, angle: Int) { calls += "arrive $axis $angle" }
            override fun onStart() {}
            override fun onFinish() { calls += "finish" }
            override fun onCancel() {}
            override fun onError(code: Int, msg: String) { calls += "error $code" }
        })
        auto.addTrackPoints(0, 30, false)
        // The axes used are 0 and 2, in the order they are added.
        auto.addTrackPoints(2, -10, false)
        auto.start()
        waitFor("the moves are done") { "finish" in calls }
        assertEquals(listOf("arrive 0 30", "arrive 2 -10", "finish"), calls)
        // Each point is sent as its axis and the angle times ten: 30 becomes 300 and -10 becomes
        // -100.
        assertEquals(listOf(0 to 300, 2 to -100), payloads(0x5D).map { it[0].toInt() to int16(it, 1).toShort().toInt() })
    }

    @Test
    fun singleTakeTurnsOnFromItsStartingAngleAndIsSentBackByReset() {
        connect()
        val calls = CopyOnWriteArrayList<String>()
        val take = GimbalModule.getInstance().getSingleTimeMoveController()
        take.setCallback(object : ISingleTimeMoveController.Callback {
            override fun onStart() { calls += "start" }
            override fun onFinish() { calls += "finish" }
            override fun onCancel() { calls += "cancel" }
            override fun onError(code: Int, msg: String) { calls += "error $code" }
            override fun onProgress(cou: Int, pit: Int) {}
        })
        fun turn(speed: Int) {
            calls.clear()
            // Counts the earlier 0x1F frames starting 0x66, so the wait below only sees a read
            // made by this take.
            val mountReads = payloads(0x1F).count { it[0] == 0x66.toByte() }
            take.move(30, speed, 20, 0)
            // the take waits for the mounting read and for the gimbal to report follow mode 1
            waitFor("the take reads the mounting") { payloads(0x1F).count { it[0] == 0x66.toByte() } > mountReads }
            gimbal.pushState(1, gimbal.angles[1], gimbal.angles[2], gimbal.angles[0])
            // Waits for any callback other than start, so an error or cancel ends the wait and
            // fails the assertion that follows.
            waitFor("the take ends") { calls.any { it != "start" } }
            assertEquals(listOf("start", "finish"), calls)
        }
        // to 30 degrees, then on by 20 degrees of course at 90 a second
        turn(90)
        assertTrue(payloads(0x0E).any { int16(it, 1) == 90 && int16(it, 3) == 0 })
        assertTrue(gimbal.angles[0] >= 4700)
        // Counts the earlier 0x33 frames, so only a frame sent by this reset ends the wait.
        val resets = payloads(0x33).size
        take.reset()
        waitFor("the gimbal is sent back") { payloads(0x33).size > resets }
        assertEquals(2, payloads(0x33).last()[0].toInt())

        // a second take turns at its own speed
        val moves = payloads(0x0E).size
        turn(45)
        // Only the 0x0E frames sent after the first take are searched, so the 90 from before
        // cannot match.
        assertTrue(payloads(0x0E).drop(moves).any { int16(it, 1) == 45 })
    }

    private fun wifiSetup(password: String) {
        gimbal.ssids += listOf("CAM-1", "Home")
        joystickPage().findViewById<View>(R.id.btnCameraWifi).performClick()
        idle(100)
        // the wizard, not the loading dialog that it shows over itself
        val wizard = ShadowDialog.getLatestDialog().window!!.decorView
        val brands = wizard.findViewById<RecyclerView>(R.id.recyclerView)
        // Measured and laid out at 500 x 500 by hand so the RecyclerView binds its first row,
        // which can then be clicked.
        brands.measure(0, 0)
        brands.layout(0, 0, 500, 500)
        brands.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Walks the wizard's views one depth level at a time, stopping when a level is empty. It
        // returns the first ListView whose adapter's first item is an instance of the given class,
        // and throws NoSuchElementException when there is none.
        fun list(of: Class<*>) = (wizard as View).let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<ListView>().first { it.adapter != null && it.adapter.count > 0 && of.isInstance(it.adapter.getItem(0)) }
        }
        list(com.telnevia.lib.gimbal.entity.CameraInfo::class.java).performItemClick(null, 0, 0)
        waitFor("the gimbal lists its networks") {
            (try { list(ByteArray::class.java) } catch (e: NoSuchElementException) { null })?.adapter?.count == 2
        }
        // Row 0 is the first network offered, which the next test expects to be CAM-1.
        list(ByteArray::class.java).performItemClick(null, 0, 0)
        idle(100)
        wizard.findViewById<EditText>(R.id.etPassword).setText(password)
        wizard.findViewById<View>(R.id.btnOk).performClick()
    }

    @Test
    fun cameraWifiSetupSendsTheNetworkAndPasswordAndRemembersIt() {
        connect()
        wifiSetup("secret")
        waitFor("connected") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.wifi_cnt_success) }
        assertEquals("CAM-1", String(gimbal.params["12"]!!))
        assertEquals("secret", String(gimbal.params["13"]!!))
        var saved: String? = null
        // The page also saves the password through WifiDataSource under the network's name.
        DataSourceFactory().getDataSource(WifiDataSource::class.java).load("CAM-1", object : LoadCallback<Wifi> {
            override fun onLoaded(data: Wifi) { saved = data.password }
            override fun onDataNotAvailable() {}
        })
        waitFor("remembered") { saved == "secret" }
    }

    @Test
    fun cameraWifiSetupReportsATimeoutWhenTheCameraDoesNotAcceptThePassword() {
        connect()
        gimbal.wifiPassword = "secret"
        wifiSetup("wrong")
        // Lets the wizard's delayed steps run before waiting for the password frame.
        idle(300)
        waitFor("sent") { gimbal.params["13"] != null }
        // the state query at 12 s finds the module still off the network, and at 15 s it is given up
        idle(12_000)
        // Real time for work on other threads to finish between the two clock jumps.
        Thread.sleep(300)
        // 3,100 ms more takes the clock past the 15 s mark, so the timeout toast must already be
        // shown when it is checked.
        idle(3_100)
        assertEquals(app.getString(R.string.wifi_cnt_timeout), ShadowToast.getTextOfLatestToast())
    }
}
