/*
 * Drives InternalFuncActivity with internal functions enabled and a CloudServer started before
 * each test. start builds a new screen on every call, so state kept across screens is read back
 * from a second instance. That state includes the developer unlock and the switches. press sends a
 * touch down, advances the main looper clock by the given time and sends the up, which times the
 * long press on longPressView. toastAfterTapping clears recorded toasts before its tap, so the
 * text it returns comes from that tap.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import cloud.CloudServer
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InternalFuncActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        // as the settings screen leaves it once its title has been tapped quickly enough
        DebugSettings.setInternalFunctionsEnabled(true)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun start() = Robolectric.buildActivity(InternalFuncActivity::class.java).setup().get()

    /**
     * The down event's time is 0 and the up's is millis, so the view sees a hold of exactly that
     * length; idleFor runs delayed callbacks due within it.
     */
    private fun View.press(millis: Long) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun toastAfterTapping(view: View): String {
        ShadowToast.reset()
        view.performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun itsEntriesOpenTheirScreensAndTenSecondsPressShowsTheDeveloperFunctionsForGood() {
        val screen = start()
        for ((entry, opened) in listOf(R.id.tvUpdateLog to UpdateLogListActivity::class.java,
                R.id.tvAddWaterMark to AddWorkMarkActivity::class.java)) {
            screen.findViewById<View>(entry).performClick()
            assertEquals(opened.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
        val developer = screen.findViewById<View>(R.id.layoutDeveloperFunc)
        // A 9 second hold leaves the developer section hidden and a 10 second hold shows it, so
        // the threshold lies between the two.
        screen.findViewById<View>(R.id.longPressView).press(9_000)
        assertEquals(View.GONE, developer.visibility)
        screen.findViewById<View>(R.id.longPressView).press(10_000)
        assertEquals(View.VISIBLE, developer.visibility)
        screen.findViewById<View>(R.id.tvTestServerInterfaces).performClick()
        assertEquals(ServerInterfaceTestActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // A screen built afterwards shows the section too, so the unlock lasts beyond this
        // activity.
        assertEquals(View.VISIBLE, start().findViewById<View>(R.id.layoutDeveloperFunc).visibility)
    }

    @Test
    fun theTestServerSwitchStillReachesTheCloudStandIn() {
        val screen = start()
        screen.findViewById<View>(R.id.longPressView).press(10_000)
        screen.findViewById<View>(R.id.sbServerTestEnvironment).performClick()
        assertTrue(DebugSettings.isServerTestEnvironment())
        val test = screen.findViewById<View>(R.id.tvTestServerConnection)
        assertEquals("服务器访问成功", toastAfterTapping(test))
        // With the server stopped, the same tap must give the failure toast instead of the success
        // one.
        server.stop()
        assertEquals("无法访问服务器", toastAfterTapping(test))
    }

    @Test
    fun switchingInternalFunctionsOffDisablesThemAndForgetsTheTestServerAndTheDeveloperUnlock() {
        val screen = start()
        screen.findViewById<View>(R.id.longPressView).press(10_000)
        screen.findViewById<View>(R.id.sbServerTestEnvironment).performClick()
        // Turning internal functions off must also clear the test server setting and disable the
        // entries, both here and on a screen built afterwards.
        screen.findViewById<View>(R.id.sbInternalFunc).performClick()
        assertFalse(DebugSettings.isInternalFunctionsEnabled())
        assertFalse(DebugSettings.isServerTestEnvironment())
        assertFalse(screen.findViewById<View>(R.id.tvUpdateLog).isEnabled)

        val again = start()
        assertFalse(again.findViewById<View>(R.id.tvAddWaterMark).isEnabled)
        assertEquals(View.GONE, again.findViewById<View>(R.id.layoutDeveloperFunc).visibility)
    }

    @Test
    fun theToolLinkShowsInDebugBuildsOnlyAndOpensWhatTheCloudHolds() {
        assertEquals(View.GONE, start().findViewById<View>(R.id.tvDownloadLittleSnail).visibility)
        // Changes the debuggable flag on the application info in place: the screen built before
        // shows no link, the one built after does.
        MyApplication.instance.applicationInfo.flags = MyApplication.instance.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val screen = start()
        val link = screen.findViewById<View>(R.id.tvDownloadLittleSnail)
        assertEquals(View.VISIBLE, link.visibility)
        // With nothing under cloud/files, the tap only shows a toast.
        assertEquals("未查询到小蜗牛的存在", toastAfterTapping(link))

        // A file placed under the server's files folder; the next tap must open its URL with
        // ACTION_VIEW on the server's own port.
        File(folder.root, "cloud/files/BTTOOLANDROID/APK/1/2.0/tool.apk").apply { parentFile!!.mkdirs() }.writeText("apk")
        link.performClick()
        awaitMain { shadowOf(screen).peekNextStartedActivity() != null }
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1:${server.port}/files/BTTOOLANDROID/APK/1/2.0/tool.apk", opened.dataString)
    }
}
