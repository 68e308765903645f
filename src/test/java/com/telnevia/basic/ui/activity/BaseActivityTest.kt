/*
 * Builds small BaseActivity screens under Robolectric to check what the base class adds. Content
 * set by a subclass lands in a frame of the base class. The status bar strip can be shown at
 * system height or collapsed. The volume-up key goes to onVolumeUpPressed, and the title bar's
 * back view finishes the screen. Starting the screen's own class again is skipped, and a language
 * saved in MMKV decides the resources' locale.
 */
package com.telnevia.basic.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.R
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.widget.SimpleTitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class BaseActivityTest {
    /** A screen as the app builds them: a title bar on top of its content. */
    class TitledActivity : BaseActivity() {
        /**
         * Counts calls so the key test can see that the base class forwarded the press.
         */
        var volumeUpPresses = 0

        override fun configureStatusBar(config: ImmersiveConfig) {}

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme goes on first, as Android requires it before any view is made.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            val content = LinearLayout(this)
            content.orientation = LinearLayout.VERTICAL
            content.addView(SimpleTitleBar(this, null).apply {
                id = R.id.titleBar
                setTitle("Settings")
            })
            setContentView(content)
        }

        override fun onVolumeUpPressed() {
            volumeUpPresses++
        }
    }

    /**
     * A second class, so starting it shows that the skip applies only to the class already
     * showing.
     */
    class OtherActivity : BaseActivity() {
        override fun configureStatusBar(config: ImmersiveConfig) {}
    }

    private val defaultLocale = Locale.getDefault()

    /**
     * The default locale is process-wide and the saved language persists in MMKV, so both are put
     * back for the next test.
     */
    @After
    fun restoreLocale() {
        Locale.setDefault(defaultLocale)
        DeviceUtils.getMmkv().removeValueForKey("locale_info")
    }

    @Test
    fun opensInItsFrameWithATitleBarThatGoesBack() {
        val controller = Robolectric.buildActivity(TitledActivity::class.java).setup()
        val activity = controller.get()
        val container = activity.findViewById<FrameLayout>(R.id.baseContentContainer)
        // The subclass's LinearLayout is the frame's only child.
        assertEquals(1, container.childCount)
        val titleBar = activity.findViewById<SimpleTitleBar>(R.id.titleBar)
        assertEquals("Settings", titleBar.titleView!!.text.toString())
        assertEquals(View.VISIBLE, titleBar.visibility)

        activity.setStatusBarVisible(true)
        assertEquals(UiUtils.getStatusBarHeight(), activity.findViewById<View>(R.id.statusBarBg).layoutParams.height)
        activity.setStatusBarVisible(false)
        // Hiding the status bar collapses the foreground strip to 0 height.
        assertEquals(0, activity.findViewById<View>(R.id.statusBarFg).layoutParams.height)

        // the volume-up key is the screen's own
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(1, activity.volumeUpPresses)

        titleBar.findViewById<View>(R.id.backView).performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
    }

    @Test
    fun aScreenThatIsOpenIsNotStartedAgain() {
        val controller = Robolectric.buildActivity(TitledActivity::class.java).setup()
        val activity = controller.get()
        activity.startActivity(Intent(activity, TitledActivity::class.java))
        // No started intent is recorded: the request for the class already showing is dropped.
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.startActivity(Intent(activity, OtherActivity::class.java))
        assertNotNull(shadowOf(activity).nextStartedActivity)
        controller.destroy()
    }

    @Test
    fun showsTheLanguageChosenInTheApp() {
        // The saved tag de-DE becomes locale de_DE because the screen is created after it is
        // stored.
        DeviceUtils.getMmkv().encode("locale_info", "de-DE")
        val controller = Robolectric.buildActivity(TitledActivity::class.java).setup()
        assertEquals(Locale("de", "DE"), controller.get().resources.configuration.locales[0])
        controller.destroy()
    }
}
