/*
 * Drives the registration screen, reached through the login screen, under Robolectric. An invalid
 * address is refused with a toast. A new address logs in, opens home and finishes both screens.
 * The same address a second time is refused with the account-exists prompt. The steps depend on
 * their order: the second registration fails only because the first one succeeded in the same
 * test.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.telnevia.basic.model.entity.User
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    @get:Rule
    val cloud = CloudScreens()
    private val app get() = MyApplication.instance

    /**
     * Each call starts a fresh registration screen, types the address and taps register. The
     * caller then checks what that screen started or toasted.
     */
    private fun register(mail: String): Activity {
        val register = cloud.start(RegisterActivity::class.java)
        register.findViewById<EditText>(R.id.etEmail).setText(mail)
        register.findViewById<View>(R.id.btnRegister).performClick()
        return register
    }

    @Test
    fun aNewAddressRegistersAndGoesHomeWhileATakenOneIsRefusedWithItsPrompt() {
        val login = cloud.start(LoginActivity::class.java)
        login.findViewById<View>(R.id.tvPhoneLogin).performClick()
        ShadowLooper.idleMainLooper()
        login.findViewById<View>(R.id.tvRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        // peekNextStartedActivity does not consume the intent, so a null here means the invalid
        // address started nothing at all.
        assertNull(shadowOf(register("not an address")).peekNextStartedActivity())
        assertEquals(app.getString(R.string.app_invalid_email), ShadowToast.getTextOfLatestToast())

        val first = register("fresh@mail.test")
        // Registration does not finish within the click, so the test waits until a start is
        // pending before it consumes the intent.
        awaitMain { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertEquals("fresh@mail.test", User.getLoginedInUser()!!.uniqueId)
        assertTrue(first.isFinishing && login.isFinishing)

        val second = register("fresh@mail.test")
        // The refusal also arrives later, so the test waits for the toast text itself rather than
        // checking at once.
        awaitMain { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_account_exists) }
        assertNull(shadowOf(second).peekNextStartedActivity())
    }
}
