/*
 * Drives the phone page of LoginActivity against a CloudServer that records each SMS it sends as a
 * phone and code pair in smsSent. phoneLogin builds a fresh LoginActivity, keeps its controller
 * for stopAll, clicks tvPhoneLogin and drains the main looper. type and tap then act on views by
 * id. The first test logs in with the sent code, then checks from a new screen that a second
 * request within the minute sends nothing. The second test covers the toasts for a short number, a
 * missing code and a wrong code, then logs in again after logout.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import cloud.CloudServer
import com.telnevia.basic.model.entity.User
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.ui.activity.HomeActivity
import com.telnevia.gimbalCamera.ui.activity.LoginActivity
import com.telnevia.jni.privateinfo.PrivateInfoLibrary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhoneLoginFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer
    private val app get() = MyApplication.instance
    /**
     * A test may open the login screen twice, so every controller is kept here and destroyed after
     * the test.
     */
    private val screens = mutableListOf<ActivityController<LoginActivity>>()

    @Before
    fun startCloud() {
        PrivateInfoLibrary.load()
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
    }

    @After
    fun stopAll() {
        screens.forEach { it.destroy() }
        server.stop()
    }

    /** The login screen switched to the phone page, as a user taps to it. */
    private fun phoneLogin(): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().also { screens += it }.get()
        login.findViewById<android.view.View>(R.id.tvPhoneLogin).performClick()
        ShadowLooper.idleMainLooper()
        return login
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.tap(id: Int) = findViewById<android.view.View>(id).performClick()

    /**
     * filter and map run while smsSent's monitor is held and return a new list, so callers never
     * iterate smsSent outside the lock.
     */
    private fun codesSentTo(phone: String) = synchronized(server.smsSent) { server.smsSent.filter { it.first == phone }.map { it.second } }

    @Test
    fun loginWithTheCodeSentLandsHomeAndAnotherCodeWithinTheMinuteIsRefusedAfterARestart() {
        val login = phoneLogin()
        login.type(R.id.etPhone, "13800138000")
        login.tap(R.id.btnGetCode)
        // The disabled button is taken as the sign that the code request went out before the code
        // is read; single() also fails if more than one code went to the number.
        awaitMain { !login.findViewById<Button>(R.id.btnGetCode).isEnabled }
        login.type(R.id.etCode, codesSentTo("13800138000").single())
        login.tap(R.id.btnLogin)
        awaitMain { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The saved account must equal the one generateAccount derives from the number with the
        // phone account type.
        assertEquals(User.generateAccount("13800138000", User.ACCOUNT_TYPE_PHONE), User.getLoginedInUser()!!.account)

        // the app starts again: the number is filled in, and the minute is kept in the database
        val again = phoneLogin()
        // A new screen fills in the last number used, so the second request needs no typing.
        assertEquals("13800138000", again.findViewById<EditText>(R.id.etPhone).text.toString())
        again.tap(R.id.btnGetCode)
        val button = again.findViewById<Button>(R.id.btnGetCode)
        awaitMain { !button.isEnabled }
        // The countdown outlives the first screen: the button shows its Again in text, and the
        // server still holds one code for the number.
        assertTrue(button.text.startsWith("Again in"))
        assertEquals(1, codesSentTo("13800138000").size)
    }

    @Test
    fun aBadNumberNoCodeOrAWrongCodeIsRefusedAndARegisteredNumberLogsInAgainWithItsCode() {
        val login = phoneLogin()
        login.type(R.id.etPhone, "12345")
        login.tap(R.id.btnGetCode)
        // Read right after the tap with no wait: five digits are refused with a toast, and so is a
        // login tap without a code.
        assertEquals(app.getString(R.string.app_invalid_phone), ShadowToast.getTextOfLatestToast())
        login.tap(R.id.btnLogin)
        assertEquals(app.getString(R.string.app_code_missing), ShadowToast.getTextOfLatestToast())

        login.type(R.id.etPhone, "13900139000")
        login.tap(R.id.btnGetCode)
        awaitMain { codesSentTo("13900139000").isNotEmpty() }
        val code = codesSentTo("13900139000").single()
        // Picks a code that cannot match the real one: 0001 if the server sent 0000, otherwise
        // 0000.
        login.type(R.id.etCode, if (code == "0000") "0001" else "0000")
        login.tap(R.id.btnLogin)
        awaitMain { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_code_wrong) }
        assertNull(shadowOf(login).peekNextStartedActivity())
        login.type(R.id.etCode, code)
        login.tap(R.id.btnLogin)
        awaitMain { shadowOf(login).peekNextStartedActivity() != null }
        // Drops the Home intent so the later peek on the second screen does not see it.
        shadowOf(login).clearNextStartedActivities()

        // logged out and back on the phone page: the number, registered now, logs in with its code
        User.getLoginedInUser()!!.clearLoginUser()
        val again = phoneLogin()
        // A code went to this number moments before, so this tap must send none, as the final
        // count checks, and the earlier code still logs in.
        again.tap(R.id.btnGetCode)
        again.type(R.id.etCode, code)
        again.tap(R.id.btnLogin)
        awaitMain { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals("13900139000", User.getLoginedInUser()!!.uniqueId)
        assertEquals(1, codesSentTo("13900139000").size)
    }
}
