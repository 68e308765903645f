package com.telnevia.gimbal.ui.advancesettings

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.advancesettings.FollowModeActivity
import com.telnevia.gimbal.ui.activity.advancesettings.ModeKeyItemConfigActivity
import com.telnevia.gimbal.ui.activity.advancesettings.TriggerKeyConfigActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter
import com.telnevia.lib.gimbal.GimbalSession
import hosts.gimbal.GimbalStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each advanced settings page, opened on a connected gimbal stand-in: it shows what the gimbal holds, a
 * change saved is what the gimbal holds afterwards, and a refused read or write shows the page's prompt.
 */
@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsPagesTest : GimbalSession() {
    private val pages = mutableListOf<ActivityController<out Activity>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { pages += it }.get()

    @After
    fun close() = pages.forEach { it.destroy() }

    /** The gimbal's user parameter [id] (protocol 2 indexed parameter 0x20). */
    private fun userParam(id: Int) = gimbal.params["32/$id"]?.get(0)?.toInt()

    /** Refuses every frame the app writes whose command id is [id]. */
    private fun refuseCommand(id: Int) {
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.UART_WRITE && data.size > 4 && data[4].toInt() == id }
    }

    private fun Activity.save() = findViewById<View>(R.id.tvEnd).performClick()

    private fun Activity.saveShown() = findViewById<View>(R.id.tvEnd).visibility == View.VISIBLE

    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView).adapter as SingleChoiceListAdapter

    private fun SingleChoiceListAdapter.selectedText() = data[selectedPosition].getText()

    private fun toasted(id: Int) = ShadowToast.getTextOfLatestToast() == app.getString(id)

    @Test
    fun triggerKeyPageShowsAndSavesTheFunctionNotItsRow() {
        gimbal.params["32/36"] = byteArrayOf(2, 0)
        connect()
        val page = open(TriggerKeyConfigActivity::class.java)
        waitFor("the key's function is read") { page.saveShown() }
        assertEquals(app.getString(R.string.trigger_func_course_pitch_follow), page.list().selectedText())
        page.list().selectedPosition = 0
        page.save()
        waitFor("the gimbal holds fast follow") { userParam(36) == 0 }

        refuseCommand(0x20)
        open(TriggerKeyConfigActivity::class.java)
        waitFor("a refused read is told") { toasted(R.string.read_fail) }
    }

    @Test
    fun modeKeyItemPageSavesTheChosenFunctionAndHandsItBack() {
        connect()
        val intent = Intent(app, ModeKeyItemConfigActivity::class.java)
            .putExtra("item", 2).putExtra("func_id", 0).putExtra("item_name", "Double click")
        val page = open(ModeKeyItemConfigActivity::class.java, intent)
        assertEquals(app.getString(R.string.gimbal_course_pitch), page.list().selectedText())
        page.list().selectedPosition = page.list().data.indexOfFirst { it.getText() == app.getString(R.string.gimbal_lock) }
        page.save()
        waitFor("the page closes") { page.isFinishing }
        // the double click's function is user parameter 37
        assertEquals(5, userParam(37))
        assertEquals(5, shadowOf(page).resultIntent.getIntExtra("func_id", -1))

        refuseCommand(0x20)
        val again = open(ModeKeyItemConfigActivity::class.java, intent)
        again.list().selectedPosition = 1
        again.save()
        waitFor("a refused write is told") { toasted(R.string.save_fail) }
    }

    @Test
    fun followModePageShowsTheStateAndSwitchesTheMode() {
        connect()
        gimbal.pushState(1, 0, 0, 0)
        Thread.sleep(300)
        val page = open(FollowModeActivity::class.java)
        waitFor("the mode is shown") { page.saveShown() }
        assertEquals(app.getString(R.string.gimbal_course_pitch), page.list().selectedText())
        page.list().selectedPosition = 2
        page.save()
        waitFor("the gimbal follows fully") { page.isFinishing }
        assertEquals(2, gimbal.params["50"]?.get(0)?.toInt())
    }
}
