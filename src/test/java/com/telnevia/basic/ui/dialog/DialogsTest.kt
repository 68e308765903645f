/*
 * Shows the app's dialogs on a plain Robolectric activity and checks how each one behaves.
 * LoadDialog's message is hidden until set, and the dialog can rotate. CancelableLoadDialog
 * ignores back, and ProgressDialog has a bar and a closing button. SingleChoiceDialog's height and
 * checking are verified. AutoDismissDialog and BaseMvpDialog tie their controller and presenter to
 * show and dismiss. Their listeners run only once idle drains the main looper, so those tests idle
 * after both show and dismiss.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import cn.wandersnail.commons.base.entity.CheckableItem
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.R
import com.telnevia.basic.model.AutoDismissController
import com.telnevia.basic.model.entity.TextValue
import com.telnevia.basic.mvp.BaseMvpDialog
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class DialogsTest {
    /**
     * Built at field init, so each test gets a new resumed activity; close destroys it afterwards.
     */
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    @After
    fun close() {
        controller.destroy()
    }

    /** Runs what the dialog posted, such as its show and dismiss listeners. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The views of the dialog on screen. */
    private fun <T : View> shown(id: Int): T = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun loadDialogShowsItsMessageTurnsAndCloses() {
        val dialog = LoadDialog(activity)
        dialog.show()
        val tvMsg = shown<TextView>(R.id.tvMsg)
        // The message view stays GONE until setText gives it text.
        assertEquals(View.GONE, tvMsg.visibility)
        dialog.setText("Connecting")
        assertEquals(View.VISIBLE, tvMsg.visibility)
        dialog.rotate(90)
        // rotate turns the first child of the dialog's content view by the given degrees.
        assertEquals(90f, (shown<View>(android.R.id.content) as ViewGroup).getChildAt(0).rotation)
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelableLoadDialogClosesOnlyByItsButton() {
        val dialog = CancelableLoadDialog(activity)
        dialog.show()
        // Back goes to the activity, and the dialog stays up.
        activity.onBackPressed()
        assertTrue(dialog.isShowing)
        shown<View>(R.id.tvCancel).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun progressDialogShowsProgressAndItsButtonClosesIt() {
        var clicked = false
        // Each setter returns the dialog, so the calls chain before show.
        val dialog = ProgressDialog(activity).setMax(200).setProgress(50).setMessage("Updating")
            .setBottun("Stop", View.OnClickListener { clicked = true })
        dialog.show()
        assertEquals(200, dialog.progressBar.max)
        assertEquals(50, dialog.progressBar.progress)
        // The button runs the given listener and also dismisses the dialog.
        shown<View>(R.id.tvNegative).performClick()
        assertTrue(clicked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun singleChoiceDialogFitsItsRowsAndChecksTheOneTheUserPicks() {
        val items = listOf("Auto", "On", "Off").map { CheckableItem(TextValue(it), it == "Auto") }
        val dialog = SingleChoiceDialog(activity, items)
        dialog.setTitle("Mode")
        dialog.setOnItemClickListener { _, _, position, _ -> dialog.check(position) }
        // Once shown, the window height should be 50 dp for the title plus 3 × 44 dp for the rows,
        // 182 dp in all.
        dialog.show()
        // room for the title and every row
        assertEquals(UiUtils.dp2px(50f) + 3 * UiUtils.dp2px(44f), ShadowDialog.getLatestDialog().window!!.attributes.height)
        val lv = shown<ListView>(R.id.lv)
        // Robolectric builds no list rows until asked, so populateItems creates them before row 1
        // is read.
        shadowOf(lv).populateItems()
        assertEquals("On", (lv.getChildAt(1).findViewById<TextView>(R.id.tvValue)).text.toString())
        shadowOf(lv).performItemClick(2)
        // check(2) unchecks Auto, which was checked at the start, leaving exactly one item
        // checked.
        assertEquals(listOf(false, false, true), items.map { it.isChecked })
    }

    /** Like the app's dialogs, it hands out a new controller at each lookup. */
    private class ControlledDialog(activity: Activity) : AutoDismissDialog(activity, View(activity)) {
        val enabled = mutableListOf<AutoDismissController>()
        val disabled = mutableListOf<AutoDismissController>()

        /**
         * A getter, so each read builds a new controller. The test then shows the dialog disabling
         * the very instance it enabled, which means it keeps that instance instead of reading the
         * property again.
         */
        override val autoDismissController: AutoDismissController
            get() = object : AutoDismissController {
                override fun enable() {
                    enabled.add(this)
                }

                override fun disable() {
                    disabled.add(this)
                }
            }
    }

    @Test
    fun autoDismissDialogDisablesTheControllerItEnabled() {
        val dialog = ControlledDialog(activity)
        dialog.show()
        idle()
        dialog.dismiss()
        idle()
        assertEquals(1, dialog.enabled.size)
        assertSame(dialog.enabled[0], dialog.disabled.single())
    }

    private class PresenterDialog(activity: Activity) :
        BaseMvpDialog<IView, BasePresenter<IView, IModel>>(activity, View(activity)), IView {
        /**
         * A null model is accepted here; only the attach state is checked.
         */
        override fun createPresenter() = BasePresenter<IView, IModel>(this, null)

        override fun showLoading() {}

        override fun hideLoading() {}

        fun presenter() = presenter
    }

    @Test
    fun aDialogPresenterFollowsShowAndDismiss() {
        val dialog = PresenterDialog(activity)
        assertFalse(dialog.presenter().isAttached)
        dialog.show()
        idle()
        // After show, the presenter's view is the dialog itself.
        assertSame(dialog, dialog.presenter().view)
        dialog.dismiss()
        idle()
        assertFalse(dialog.presenter().isAttached)
    }
}
