/*
 * Robolectric tests of the advanced settings pages against a GimbalStandIn, using gimbal, app,
 * adapter, connect() and waitFor() inherited from GimbalSession. Each test seeds gimbal.params
 * before connect(), opens a page and waits for the save control to show as the sign that reading
 * has finished. It then compares the views with the seeded values, changes a control, saves and
 * checks the params afterwards. Keys "32/id" and "31/id" go with the command ids 0x20 = 32 and
 * 0x1F = 31, which refuseCommand() blocks to bring up read_fail or save_fail; the legacy gimbal
 * uses "user/id". Values go in and come out as two bytes, low byte first, through le16() and
 * int16().
 */
package com.telnevia.gimbal.ui.advancesettings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import cn.wandersnail.widget.textview.SwitchButton
import androidx.recyclerview.widget.RecyclerView
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.GimbalAdvanceSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.AutoRotationActivity
import com.telnevia.gimbal.ui.activity.advancesettings.AutoRotationAkActivity
import com.telnevia.gimbal.ui.activity.advancesettings.DefaultModePowerOnActivity
import com.telnevia.gimbal.ui.activity.advancesettings.FollowModeActivity
import com.telnevia.gimbal.ui.activity.advancesettings.FollowSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.HorizontalCalibrationActivity
import com.telnevia.gimbal.ui.activity.advancesettings.JoystickSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.ModeKeyConfigActivity
import com.telnevia.gimbal.ui.activity.advancesettings.MotorStrengthActivity
import com.telnevia.gimbal.ui.activity.advancesettings.ModeKeyItemConfigActivity
import com.telnevia.gimbal.ui.activity.advancesettings.SceneSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.TriggerKeyConfigActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter
import com.telnevia.lib.gimbal.Gimbal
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
    /**
     * Controllers of the pages opened in a test; close() destroys each one afterwards.
     */
    private val pages = mutableListOf<ActivityController<out Activity>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { pages += it }.get()

    /**
     * Only destroy is called, without pause and stop first.
     */
    @After
    fun close() = pages.forEach { it.destroy() }

    /** The gimbal's user parameter [id] (protocol 2 indexed parameter 0x20). */
    private fun userParam(id: Int) = gimbal.params["32/$id"]?.get(0)?.toInt()

    /**
     * Low byte first: 300 gives 0x2C, 0x01, and -40 gives 0xD8, 0xFF, since shr keeps the sign.
     */
    private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    /**
     * The low byte is masked to 0..255 but the high byte is not, so the sign comes back: 0xD8,
     * 0xFF gives 216 or -256 = -40. Returns null when the key is absent; a one-byte value would
     * throw.
     */
    private fun int16(key: String, standIn: GimbalStandIn = gimbal) = standIn.params[key]?.let { (it[0].toInt() and 0xFF) or (it[1].toInt() shl 8) }

    private fun Activity.bar(id: Int) = findViewById<SeekBar>(id)

    /** Refuses every frame the app writes whose command id is [id]. */
    private fun refuseCommand(id: Int) {
        // Index 4 of a frame is read as its command id, and the size check keeps shorter frames
        // from throwing. The predicate replaces any earlier one; tests set it back to always false
        // to accept every frame again.
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.UART_WRITE && data.size > 4 && data[4].toInt() == id }
    }

    /**
     * tvEnd is the page's save control.
     */
    private fun Activity.save() = findViewById<View>(R.id.tvEnd).performClick()

    /**
     * Tests wait on this after opening a page, as the sign that the page has read the gimbal.
     */
    private fun Activity.saveShown() = findViewById<View>(R.id.tvEnd).visibility == View.VISIBLE

    /**
     * For pages with a single choice list; the cast fails on a page whose recyclerView holds
     * another adapter.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerView).adapter as SingleChoiceListAdapter

    /**
     * The text of the row currently selected.
     */
    private fun SingleChoiceListAdapter.selectedText() = data[selectedPosition].getText()

    /**
     * Compares only the latest toast, so an earlier toast with the same text is no longer found
     * once another one has appeared.
     */
    private fun toasted(id: Int) = ShadowToast.getTextOfLatestToast() == app.getString(id)

    @Test
    fun triggerKeyPageShowsAndSavesTheFunctionNotItsRow() {
        // Function 2, low byte first.
        gimbal.params["32/36"] = byteArrayOf(2, 0)
        connect()
        val page = open(TriggerKeyConfigActivity::class.java)
        waitFor("the key's function is read") { page.saveShown() }
        // The seeded 2 shows as the course pitch follow entry: the selection comes from the
        // function value, not from a row index.
        assertEquals(app.getString(R.string.trigger_func_course_pitch_follow), page.list().selectedText())
        page.list().selectedPosition = 0
        page.save()
        // Row 0 is saved as function 0, fast follow, in user parameter 36.
        waitFor("the gimbal holds fast follow") { userParam(36) == 0 }

        // From here on, every frame with command id 0x20 is refused, so a fresh page's read fails.
        refuseCommand(0x20)
        open(TriggerKeyConfigActivity::class.java)
        waitFor("a refused read is told") { toasted(R.string.read_fail) }
    }

    @Test
    fun aKeyFunctionThatThePageDoesNotListIsKeptUntilOneIsChosen() {
        // 9 is a function the list does not offer.
        gimbal.params["32/36"] = byteArrayOf(9, 0)
        connect()
        val trigger = open(TriggerKeyConfigActivity::class.java)
        waitFor("the key's function is read") { trigger.saveShown() }
        // Saving with the unlisted function still selected keeps it; the gimbal only gets 0 after
        // row 0 is chosen.
        trigger.save()
        trigger.list().selectedPosition = 0
        trigger.save()
        waitFor("the gimbal holds fast follow") { userParam(36) == 0 }

        // The item page is opened on the same unlisted function, 9.
        val item = open(ModeKeyItemConfigActivity::class.java, Intent(app, ModeKeyItemConfigActivity::class.java)
            .putExtra("item", 2).putExtra("func_id", 9).putExtra("item_name", "Double click"))
        item.save()
        // With nothing chosen, saving leaves the page open.
        assertEquals(false, item.isFinishing)
    }

    @Test
    fun modeKeyItemPageSavesTheChosenFunctionAndHandsItBack() {
        connect()
        // Item 2 is the double click, with function 0 as its current value.
        val intent = Intent(app, ModeKeyItemConfigActivity::class.java)
            .putExtra("item", 2).putExtra("func_id", 0).putExtra("item_name", "Double click")
        val page = open(ModeKeyItemConfigActivity::class.java, intent)
        // Function 0 shows as course pitch.
        assertEquals(app.getString(R.string.gimbal_course_pitch), page.list().selectedText())
        // Selects the row whose text is the lock function, wherever it sits in the list.
        page.list().selectedPosition = page.list().data.indexOfFirst { it.getText() == app.getString(R.string.gimbal_lock) }
        page.save()
        waitFor("the page closes") { page.isFinishing }
        // the double click's function is user parameter 37
        assertEquals(5, userParam(37))
        // The page hands the saved function back as func_id in its result intent.
        assertEquals(5, shadowOf(page).resultIntent.getIntExtra("func_id", -1))

        // Writes with command id 0x20 are now refused. This page needs no read first, so the save
        // itself fails.
        refuseCommand(0x20)
        val again = open(ModeKeyItemConfigActivity::class.java, intent)
        again.list().selectedPosition = 1
        again.save()
        waitFor("a refused write is told") { toasted(R.string.save_fail) }
    }

    @Test
    fun followModePageShowsTheStateAndSwitchesTheMode() {
        val device = connect()
        // The pushed state carries follow mode 1; the wait makes sure the cache holds it before
        // the page opens.
        gimbal.pushState(1, 0, 0, 0)
        waitFor("the state is kept") { Gimbal.getInstance().getCache(device).gimbalState?.followMode == 1 }
        val page = open(FollowModeActivity::class.java)
        waitFor("the mode is shown") { page.saveShown() }
        // Mode 1 shows as course pitch.
        assertEquals(app.getString(R.string.gimbal_course_pitch), page.list().selectedText())
        page.list().selectedPosition = 2
        page.save()
        waitFor("the gimbal follows fully") { page.isFinishing }
        // Row 2 is written as 2 in parameter 50, the full follow mode.
        assertEquals(2, gimbal.params["50"]?.get(0)?.toInt())
    }

    @Test
    fun followSettingsPageShowsAndSavesTheDeadZonesAndSpeeds() {
        // Seeds course dead zone 300, course speed 40, pitch dead zone 200 and pitch speed 60 in
        // parameters 18, 19, 14 and 15.
        listOf(18 to 300, 19 to 40, 14 to 200, 15 to 60).forEach { (id, value) -> gimbal.params["32/$id"] = le16(value) }
        connect()
        val page = open(FollowSettingsActivity::class.java)
        waitFor("the settings are read") { page.saveShown() }
        assertEquals(listOf(300, 40, 200, 60), listOf(R.id.sbCourseDead, R.id.sbCourseSpeed, R.id.sbPitchDead, R.id.sbPitchSpeed).map { page.bar(it).progress })
        // Only the course speed changes, so afterwards only parameter 19 differs.
        page.bar(R.id.sbCourseSpeed).progress = 70
        page.save()
        waitFor("the page closes") { page.isFinishing }
        assertEquals(listOf(300, 70, 200, 60), listOf(18, 19, 14, 15).map { int16("32/$it") })

        refuseCommand(0x20)
        // A fresh page fails its read while 0x20 is refused and shows read_fail.
        open(FollowSettingsActivity::class.java)
        waitFor("a refused read is told") { toasted(R.string.read_fail) }
    }

    @Test
    fun joystickSettingsPageShowsAndSavesReverseAndSpeed() {
        // Seeds heading reverse on (11 = 1), course speed 30 (13), pitch reverse off (10 = 0) and
        // pitch speed 50 (12).
        listOf(11 to 1, 13 to 30, 10 to 0, 12 to 50).forEach { (id, value) -> gimbal.params["32/$id"] = le16(value) }
        connect()
        val page = open(JoystickSettingsActivity::class.java)
        waitFor("the settings are read") { page.saveShown() }
        assertEquals(true, page.findViewById<SwitchButton>(R.id.sw_heading_reverse).isChecked)
        assertEquals(false, page.findViewById<SwitchButton>(R.id.sw_pitch_reverse).isChecked)
        assertEquals(listOf(30, 50), listOf(R.id.sbCourseSpeed, R.id.sbPitchSpeed).map { page.bar(it).progress })
        // Turning pitch reverse on makes parameter 10 hold 1, while the other three keep their
        // values.
        page.findViewById<SwitchButton>(R.id.sw_pitch_reverse).isChecked = true
        page.save()
        waitFor("the page closes") { page.isFinishing }
        assertEquals(listOf(1, 30, 1, 50), listOf(11, 13, 10, 12).map { int16("32/$it") })

        val again = open(JoystickSettingsActivity::class.java)
        waitFor("the settings are read") { again.saveShown() }
        // The read has already succeeded, so the refusal here hits only the save.
        refuseCommand(0x20)
        again.save()
        waitFor("a refused write is told") { toasted(R.string.save_fail) }
    }

    @Test
    fun horizontalCalibrationSendsEachStepAndStopsAtTenDegrees() {
        connect()
        val page = open(HorizontalCalibrationActivity::class.java)
        // Each right click adds one degree at the default step. Values are hundredths of a degree,
        // so two clicks give 200, shown as 2.0°.
        repeat(2) { page.findViewById<View>(R.id.ivRight).performClick() }
        waitFor("the gimbal is two degrees off level") { int16("32/22") == 200 }
        assertEquals("2.0°", page.findViewById<TextView>(R.id.tvCurrent).text.toString())
        // Nine more clicks would reach 11 degrees: the eighth brings the value to 1000, and the
        // ninth is refused with a toast, so the value stays at the bound.
        repeat(9) { page.findViewById<View>(R.id.ivRight).performClick() }
        waitFor("the step past ten degrees is refused") { toasted(R.string.exceeding_adjustable_range) }
        waitFor("the gimbal is ten degrees off level") { int16("32/22") == 1000 }
        assertEquals("10.0°", page.findViewById<TextView>(R.id.tvCurrent).text.toString())

        // a step across the bound stops at it, on the gimbal as on the screen
        val steps = page.findViewById<RecyclerView>(R.id.rvHorizontal).adapter as SingleChoiceListAdapter
        // Step row 1 moves 0.1 degree: five left clicks take 1000 down to 950, 10 units each.
        steps.selectedPosition = 1
        repeat(5) { page.findViewById<View>(R.id.ivLeft).performClick() }
        waitFor("the gimbal is 9.5 degrees off level") { int16("32/22") == 950 }
        steps.selectedPosition = 2
        page.findViewById<View>(R.id.ivRight).performClick()
        waitFor("the gimbal is back at ten degrees") { int16("32/22") == 1000 }
    }

    @Test
    fun modeKeyPageShowsEachClickFunctionAndOpensItsRow() {
        // Parameter 40 holds 1, and parameter 37, the double click, holds 5.
        gimbal.params["32/40"] = le16(1)
        gimbal.params["32/37"] = le16(5)
        connect()
        // a read that succeeded is kept, and later pages are served from it
        refuseCommand(0x20)
        // The first page opens while 0x20 is refused, so its read fails.
        open(ModeKeyConfigActivity::class.java)
        waitFor("a refused read is told") { toasted(R.string.read_fail) }

        // Accepts every frame again, so the next page reads the functions.
        gimbal.refuse = { _, _ -> false }
        val page = open(ModeKeyConfigActivity::class.java)
        val list = page.findViewById<ListView>(R.id.lv)
        // The value text of one row, built by the adapter without laying out the list.
        fun shown(row: Int) = list.adapter.getView(row, null, list).findViewById<TextView>(R.id.tvValue).text.toString()
        waitFor("the functions are read") { shown(1) == app.getString(R.string.gimbal_lock) }
        // Row 0 shows full follow, and row 1 shows lock, the seeded 5.
        assertEquals(app.getString(R.string.gimbal_full_follow), shown(0))
        // Clicking row 1 starts the item page for a result.
        list.performItemClick(null, 1, 1)
        val started = shadowOf(page).nextStartedActivityForResult
        assertEquals(ModeKeyItemConfigActivity::class.java.name, started.intent.component?.className)
        // Row 1 passes item 2, the double click, with its current function 5.
        assertEquals(listOf(2, 5), listOf(started.intent.getIntExtra("item", 0), started.intent.getIntExtra("func_id", -1)))
    }

    @Test
    fun powerOnModePageShowsAndSavesTheDefaultMode() {
        // Parameter 14 under 31 holds mode 2, shown as full follow.
        gimbal.params["31/14"] = le16(2)
        connect()
        val page = open(DefaultModePowerOnActivity::class.java)
        waitFor("the mode is read") { page.saveShown() }
        assertEquals(app.getString(R.string.gimbal_full_follow), page.list().selectedText())
        page.list().selectedPosition = 0
        page.save()
        // This page stays open after a save and reports it with a toast instead.
        waitFor("the save is told") { toasted(R.string.save_success) }
        assertEquals(0, int16("31/14"))

        // The same page's next save is refused through command 0x1F.
        refuseCommand(0x1F)
        page.save()
        waitFor("a refused write is told") { toasted(R.string.save_fail) }
    }

    @Test
    fun motorStrengthPageShowsAndSavesEachAxis() {
        connect()
        // The first page's read is refused before any strengths are seeded.
        refuseCommand(0x20)
        open(MotorStrengthActivity::class.java)
        waitFor("a refused read is told") { toasted(R.string.read_fail) }

        gimbal.refuse = { _, _ -> false }
        // Seeds heading 30 in parameter 9, pitch -40 in 7 and roll 0 in 8, each as two bytes, low
        // byte first.
        listOf(9 to 30, 7 to -40, 8 to 0).forEach { (id, value) -> gimbal.params["32/$id"] = le16(value) }
        val page = open(MotorStrengthActivity::class.java)
        waitFor("the strengths are read") { page.saveShown() }
        // -100..100 on a bar of 0..200: negative strengths below the middle, positive above it
        assertEquals(listOf(130, 40, 100), listOf(R.id.sb_heading, R.id.sb_pitch, R.id.sb_roll).map { page.bar(it).progress })
        // Roll bar 150 is saved as 50, which is 150 minus the middle 100; the other two axes keep
        // their values.
        page.bar(R.id.sb_roll).progress = 150
        page.save()
        waitFor("the save is told") { toasted(R.string.save_success) }
        assertEquals(listOf(30, -40, 50), listOf(9, 7, 8).map { int16("32/$it") })
    }

    @Test
    fun scenePageShowsAndSavesTheScene() {
        // Scene 2 is a single byte and shows as sport.
        gimbal.params["48"] = byteArrayOf(2)
        connect()
        val page = open(SceneSettingsActivity::class.java)
        waitFor("the scene is read") { page.saveShown() }
        assertEquals(true, page.findViewById<RadioButton>(R.id.rbSport).isChecked)
        // Picking smooth makes the save write 1.
        page.findViewById<RadioButton>(R.id.rbSmooth).performClick()
        page.save()
        waitFor("the page closes") { page.isFinishing }
        assertEquals(1, gimbal.params["48"]?.get(0)?.toInt())
    }

    @Test
    fun autoRotationPageShowsAndSavesTheSpeedPickedInItsDialog() {
        // the speed lists are the page of a legacy (protocol 0/1) gimbal
        val legacy = GimbalStandIn(adapter, "MVG220-3C4D", "00:11:22:33:44:77", legacy = true)
        // 599 in parameter 21 shows as 1 h/r for the course, and 8 in parameter 20 shows as 1 m/r
        // for the pitch.
        legacy.params["user/21"] = le16(599)
        legacy.params["user/20"] = le16(8)
        // This gimbal is connected in place of the session's default one, with its keys under
        // user/.
        connect(legacy)
        // The legacy gimbal's list leads to only these three pages.
        assertEquals(listOf("FollowModeActivity", "AutoRotationActivity", "RemoteJoystickActivity"), pagesOfTheAdvancedList())
        val page = open(AutoRotationActivity::class.java)
        waitFor("the speeds are read") { page.saveShown() }
        fun shown(id: Int) = page.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("1 h/r", "1 m/r"), listOf(shown(R.id.tvCourse), shown(R.id.tvPitch)))
        page.findViewById<View>(R.id.layoutCourse).performClick()
        // Row 3 of the speed dialog is 30 m/r, which is saved as 299 in parameter 21; parameter 20
        // keeps 8.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lv).performItemClick(null, 3, 3)
        assertEquals("30 m/r", shown(R.id.tvCourse))
        page.save()
        waitFor("the page closes") { page.isFinishing }
        assertEquals(listOf(299, 8), listOf(int16("user/21", legacy), int16("user/20", legacy)))
    }

    @Test
    fun durationAutoRotationPageShowsAndSavesTheDurationsAndStopTime() {
        // Seeds course 3725, pitch 600, photo interval 30 and photo stop 5.
        listOf(21 to 3725, 20 to 600, 23 to 30, 35 to 5).forEach { (id, value) -> gimbal.params["32/$id"] = le16(value) }
        connect()
        val page = open(AutoRotationAkActivity::class.java)
        waitFor("the durations are read") { page.saveShown() }
        fun shown(id: Int) = page.findViewById<TextView>(id).text.toString()
        // Durations show as hh:mm:ss: 3725 = 3600 + 120 + 5 gives 01:02:05, and 600 gives
        // 00:10:00. The two photo values show as plain numbers.
        assertEquals(listOf("01:02:05", "00:10:00", "30", "5"), listOf(R.id.tvCourse, R.id.tvPitch, R.id.etPhotoInterval, R.id.etPhotoExp).map(::shown))
        // A stop of 40 is longer than the interval of 30, so the save is refused and nothing is
        // written.
        page.findViewById<EditText>(R.id.etPhotoExp).setText("40")
        page.save()
        waitFor("a stop longer than the interval is refused") { toasted(R.string.photo_stop_time_gt_photo_interval) }
        // 10 fits inside 30 and is saved, while the durations are written back unchanged.
        page.findViewById<EditText>(R.id.etPhotoExp).setText("10")
        page.save()
        waitFor("the page closes") { page.isFinishing }
        assertEquals(listOf(3725, 600, 30, 10), listOf(21, 20, 23, 35).map { int16("32/$it") })
    }

    /** Clicks each row of the advanced settings list, and returns the pages that they open. */
    private fun pagesOfTheAdvancedList(): List<String> {
        val list = open(GimbalAdvanceSettingsActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView only creates view holders for rows it has laid out. The list is therefore
        // measured and laid out at 1080 by 8000 first; otherwise findViewHolderForAdapterPosition
        // would return null for unplaced rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.adapter!!.itemCount).map { row ->
            list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            // nextStartedActivity takes each click's activity off the queue, so every row reads
            // its own start; only the simple class name is kept.
            shadowOf(list.context as Activity).nextStartedActivity.component!!.shortClassName.substringAfterLast('.')
        }
    }

    @Test
    fun eachPageTheGimbalSupportsOpensFromTheAdvancedList() {
        // The session's default gimbal offers all eleven pages, in this order.
        connect()
        assertEquals(listOf("FollowSettingsActivity", "ModeKeyConfigActivity", "TriggerKeyConfigActivity", "MotorStrengthActivity",
            "SceneSettingsActivity", "HorizontalCalibrationActivity", "JoystickSettingsActivity", "FollowModeActivity",
            "DefaultModePowerOnActivity", "AutoRotationAkActivity", "RemoteJoystickActivity"), pagesOfTheAdvancedList())
    }
}
