/*
 * Robolectric tests of how the app starts: the splash's privacy notice, its permission requests,
 * routing to login or home, the launch image the cloud serves, and the email login. Before each
 * test, a CloudServer runs in a temporary folder and the app is pointed at it. Activities opened
 * through start() are recorded, and after the test they are destroyed along with the gimbal module
 * and the server. started() reads the next activity an activity launched after idling one second,
 * and tap() clicks a dialog view by its text.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cloud.CloudServer
import com.telnevia.gimbalCamera.R
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.data.awaitMain
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbalCamera.MyApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer
    private val app get() = MyApplication.instance
    /**
     * READ_PHONE_STATE is left out, because one test expects the start to go on when it alone is
     * refused.
     */
    private val needed = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun startCloud() {
        // start() returns the server, so it is kept for stopping in stopAll().
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
    }

    /** The activities a test started: destroyed after it, as the app's process would be gone. */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @After
    fun stopAll() {
        screens.forEach { it.destroy() }
        // and with it the gimbal module that the splash started
        GimbalModule.getInstance().destroyGimbalModule()
        server.stop()
    }

    /**
     * Built through setup(), i.e. created, started and resumed. The controller is recorded so
     * stopAll() can destroy it.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { screens += it }.get()

    private fun startSplash() = start(SplashActivity::class.java)

    /** What the activity asked the system to start after the splash's second. */
    private fun started(activity: Activity): String? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // nextStartedActivity takes the intent off the shadow's queue, so a second call sees the
        // next start or null.
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    private fun tap(dialog: Dialog, text: String) {
        // Depth-first search returning the first TextView whose text equals the given text. The !!
        // below fails the test if none is found.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.performClick()
    }

    @Test
    fun firstRunShowsThePrivacyNoticeAndAgreeLeadsToLogin() {
        // Everything is granted up front, so the splash has no refusal to handle after the notice.
        shadowOf(app).grantPermissions(*needed, Manifest.permission.READ_PHONE_STATE)
        val splash = startSplash()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        notice.findViewById<View>(R.id.btnAgree).performClick()
        // Agreeing opens a second dialog, which is confirmed by its OK text.
        tap(ShadowDialog.getLatestDialog(), app.getString(R.string.app_ok))
        assertEquals(LoginActivity::class.java.name, started(splash))
        // isFirstRun is cleared only by agreeing; refusing leaves it true, as the next test
        // checks.
        assertFalse(app.isFirstRun)
    }

    @Test
    fun refusingThePrivacyNoticeClosesTheApp() {
        val splash = startSplash()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnRefuse).performClick()
        assertTrue(splash.isFinishing)
        assertTrue(app.isFirstRun)
    }

    @Test
    fun startWithASavedUserGoesHome() {
        // Not a first run, so no privacy notice comes between the splash and the saved user's
        // home.
        app.isFirstRun = false
        shadowOf(app).grantPermissions(*needed, Manifest.permission.READ_PHONE_STATE)
        User().apply { uniqueId = "saved@mail.test"; account = User.generateAccount(uniqueId, User.ACCOUNT_TYPE_EMAIL) }.saveLoginUser()
        assertEquals(HomeActivity::class.java.name, started(startSplash()))
    }

    @Test
    fun theSplashShowsTheImageThatTheCloudServes() {
        // The PNG is written into the served folder before the splash starts, so the splash's
        // request finds it.
        val image = File(folder.root, "cloud/files/any/LAUNCHIMG/0x1/1/splash.png").apply { parentFile!!.mkdirs() }
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val splash = startSplash()
        // Polls the main looper until the image is set on ivSplash.
        awaitMain { splash.findViewById<ImageView>(R.id.ivSplash).drawable != null }
        // a tap on an image whose link no installed app opens leaves the splash as it is
        shadowOf(app).checkActivities(true)
        splash.setBackgroundImage(image.path, "nohandler://ad")
        splash.findViewById<ImageView>(R.id.ivSplash).performClick()
        assertFalse(splash.isFinishing)
    }

    @Test
    fun aRefusedPermissionIsAskedAgainWhileReadPhoneStateAloneMayBeRefusedForGood() {
        app.isFirstRun = false
        val splash = startSplash()
        // nothing granted: the refusal prompt, whose retry asks the system again
        val asked = shadowOf(splash).lastRequestedPermission
        // Each -1 reports PERMISSION_DENIED for the permission at that index.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        // With a refusal nothing is started, even after the one-second idle.
        assertNull(started(splash))
        tap(ShadowDialog.getLatestDialog(), app.getString(R.string.app_retry))
        val again = shadowOf(splash).lastRequestedPermission
        // Identity check: the retry must have made a new request, not left the old one as the
        // latest.
        assertTrue(again !== asked)
        // only the phone state refused: the start goes on, and it is not asked for on the next start
        shadowOf(app).grantPermissions(*needed)
        // The result array reports every permission granted, yet only needed is granted on the
        // app. The test expects the start to go on and the phone-state refusal to be stored.
        splash.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(again.requestedPermissions.size))
        assertEquals(LoginActivity::class.java.name, started(splash))
        assertTrue(DeviceUtils.mmkv.decodeBool("deny_read_phone_state_permission"))
        // A fresh splash reaches login without asking for phone state again.
        assertEquals(LoginActivity::class.java.name, started(startSplash()))
    }

    @Test
    fun emailLoginRefusesABadAddressAndLandsHomeWithAGoodOne() {
        val login = start(LoginActivity::class.java)
        val email = login.findViewById<EditText>(R.id.etEmail)
        email.setText("not an address")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // An invalid address gives a toast and no activity start.
        assertEquals(app.getString(R.string.app_invalid_email), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)

        email.setText("new.user@mail.test")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // reads it.
        awaitMain { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("new.user@mail.test", User.getLoginedInUser()!!.uniqueId)
        assertTrue(login.isFinishing)
    }
}
