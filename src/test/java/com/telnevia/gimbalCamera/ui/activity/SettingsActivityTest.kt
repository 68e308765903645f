/*
 * Exercises the settings screen reached from home's mine tab. Logging out returns to login.
 * Picking a language recreates home in that locale, with one page per tab visited. Sixteen quick
 * taps on the title reveal the internal functions. Each test starts its own cloud server in a
 * temporary folder and saves a logged-in user before any screen opens. Every controller started is
 * kept in a list so that closeAll destroys it before stopping the server. Screens are built
 * directly through Robolectric, and the starts they request are read back from their shadows.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cloud.CloudServer
import cn.wandersnail.commons.base.AppHolder
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.gimbal.ui.fragment.GimbalMainFragment
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.ui.fragment.MineFragment
import com.telnevia.gimbalCamera.ui.fragment.SkillFragment
import com.telnevia.gimbalCamera.ui.internalfunc.InternalFuncActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set in logIn before each test and stopped in closeAll after it.
     */
    private lateinit var server: CloudServer
    /**
     * Controllers of every screen started. pickLanguage removes and destroys the finishing ones
     * itself; closeAll destroys the rest.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun logIn() {
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        // The account is derived from the address with the email type. It is saved before any
        // screen starts, so home and settings open logged in.
        User().apply { uniqueId = "set@mail.test"; account = User.generateAccount(uniqueId, User.ACCOUNT_TYPE_EMAIL) }.saveLoginUser()
    }

    @After
    fun closeAll() {
        screens.forEach { it.destroy() }
        server.stop()
    }

    /**
     * setup carries the screen through create, start, resume and visible, so it is ready to tap.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { screens += it }.get()

    /** The class of the screen that [from] asked for, after a tap on [id]. */
    private fun tapOpens(from: Activity, id: Int): String? {
        from.findViewById<View>(id).performClick()
        // Consumes the next started intent. The result is null when the tap started nothing or the
        // intent has no component.
        return shadowOf(from).nextStartedActivity?.component?.className
    }

    /** Home, its mine tab, and the settings screen its entry opens. */
    private fun settingsFromHome(): Pair<HomeActivity, SettingsActivity> {
        val home = start(HomeActivity::class.java)
        home.findViewById<View>(R.id.tabMine).performClick()
        // Runs pending main-thread work so the mine page is in place before its settings entry is
        // tapped.
        ShadowLooper.idleMainLooper()
        assertEquals(SettingsActivity::class.java.name, tapOpens(home, R.id.itemSettings))
        // The started intent is only checked; settings is then built afresh rather than from that
        // intent.
        return home to start(SettingsActivity::class.java)
    }

    @Test
    fun logOutReturnsToLogin() {
        val (home, settings) = settingsFromHome()
        assertEquals(LoginActivity::class.java.name, tapOpens(settings, R.id.itemExit))
        assertNull(User.getLoginedInUser())
        // Logging out clears the saved user and finishes both settings and the home beneath it.
        assertTrue(settings.isFinishing && home.isFinishing)
    }

    /** Picks [language] on the language screen that [settings] opens, and returns the home it recreates. */
    private fun pickLanguage(settings: SettingsActivity, language: String): HomeActivity {
        assertEquals(MultiLanguageActivity::class.java.name, tapOpens(settings, R.id.itemMultiLanguage))
        val languages = start(MultiLanguageActivity::class.java)
        val list = languages.findViewById<ListView>(R.id.lv)
        // Inflates each row to match its name. first throws if no row shows the language.
        val position = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.tvName).text == language }
        list.performItemClick(null, position, position.toLong())
        languages.findViewById<View>(R.id.tvEnd).performClick()
        // tvEnd confirms the choice, and idling lets the recreation of home run.
        ShadowLooper.idleMainLooper()
        assertTrue(settings.isFinishing && languages.isFinishing)
        // destroyed, as Android would, so that settings can be opened again
        screens.removeAll { it.get().isFinishing.also { finishing -> if (finishing) it.destroy() } }
        // No intent for the recreated home was captured, so it is fetched from the app's activity
        // holder by class name.
        return AppHolder.getInstance().getActivity(HomeActivity::class.java.name) as HomeActivity
    }

    /** How many pages home holds, and the class of the one it shows. */
    private fun pages(home: HomeActivity): Pair<Int, Class<*>> {
        ShadowLooper.idleMainLooper()
        // single throws unless exactly one fragment is visible.
        return home.supportFragmentManager.fragments.let { all -> all.size to all.single { it.isVisible }.javaClass }
    }

    @Test
    fun aLanguagePickedInSettingsIsTheOneTheRecreatedHomeShows() {
        val (home, settings) = settingsFromHome()
        val recreated = pickLanguage(settings, "简体中文")

        // The choice is stored under locale_info as a language tag, here zh-CN.
        assertEquals("zh-CN", DeviceUtils.mmkv.decodeString("locale_info"))
        // Identity check: home was replaced, not just reconfigured in place.
        assertTrue(recreated !== home)
        assertEquals(Locale.SIMPLIFIED_CHINESE, recreated.resources.configuration.locales[0])
        assertEquals("我的", recreated.findViewById<TextView>(R.id.tvMine).text.toString())
    }

    @Test
    fun aRecreatedHomeHoldsOnePagePerTabAndShowsTheCheckedTabs() {
        var home = pickLanguage(settingsFromHome().second, "Deutsch")
        // Right after recreation, home holds two pages and shows the gimbal page. The count
        // reaches three only once the skill tab is tapped below.
        assertEquals(2 to GimbalMainFragment::class.java, pages(home))
        // a second change, from the recreated home's mine tab
        home.findViewById<View>(R.id.tabMine).performClick()
        assertEquals(2 to MineFragment::class.java, pages(home))
        assertEquals(SettingsActivity::class.java.name, tapOpens(home, R.id.itemSettings))
        // The second change starts from the recreated home's settings, a screen started afresh.
        home = pickLanguage(start(SettingsActivity::class.java), "English")
        assertEquals(2 to GimbalMainFragment::class.java, pages(home))
        home.findViewById<View>(R.id.tabMine).performClick()
        assertEquals(2 to MineFragment::class.java, pages(home))
        home.findViewById<View>(R.id.tabSkill).performClick()
        assertEquals(3 to SkillFragment::class.java, pages(home))
    }

    @Test
    fun quickTapsOnTheTitleRevealInternalFunctionsAndAPauseStartsTheCountAgain() {
        val settings = start(SettingsActivity::class.java)
        val title = settings.findViewById<View>(R.id.tvTitle)
        val internal = settings.findViewById<View>(R.id.layoutInternal)
        // sixteen taps, each within 180 ms of the last; a pause starts the count again
        repeat(15) { title.performClick() }
        // A 200 ms pause exceeds the 180 ms gap. The second run of fifteen therefore counts from
        // zero and falls one short, keeping the panel hidden.
        Thread.sleep(200)
        repeat(15) { title.performClick() }
        assertEquals(View.GONE, internal.visibility)
        assertFalse(DebugSettings.isInternalFunctionsEnabled())
        // The sixteenth tap of that run reveals the panel and turns the internal functions on.
        title.performClick()
        assertEquals(View.VISIBLE, internal.visibility)
        assertEquals("内部功能已开启", ShadowToast.getTextOfLatestToast())
        assertTrue(DebugSettings.isInternalFunctionsEnabled())
        // Once shown, the internal panel opens the internal functions screen.
        assertEquals(InternalFuncActivity::class.java.name, tapOpens(settings, R.id.layoutInternal))
    }
}
