/*
 * Robolectric tests of the feedback screens (help and feedback, my feedback, and the feedback
 * screen) against the CloudScreens rule, which gives each test its own cloud server and destroys
 * the screens it started. Each activity is built on its own, so feedback() starts the screen from
 * the intent its caller issued for a result. After submitting, it waits for the screen to finish
 * and hands the result code and intent back to the caller by hand. Lists are read by building
 * their row views from the adapter. The tests cover threads, replies and their counts, input and
 * login prompts, refused submits, and an offline retry.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.telnevia.basic.model.entity.TextValue
import com.telnevia.basic.model.entity.User
import com.telnevia.data.Done
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.awaitMain
import com.telnevia.data.remote.source.FeedbackDataSource
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule
    val cloud = CloudScreens()
    /**
     * The same address is used to log in and to submit through the data source, so those
     * submissions count as this user's.
     */
    private val mail = "rider@mail.test"
    private val app get() = MyApplication.instance

    private fun logIn() = User().apply { uniqueId = mail; account = User.generateAccount(mail, User.ACCOUNT_TYPE_EMAIL) }.saveLoginUser()

    /** My feedback, opened from help and feedback. */
    private fun openMyFeedback(): MyFeedbackActivity {
        val help = cloud.start(HelpAndFeedback::class.java)
        help.findViewById<View>(R.id.itemMyFeedback).performClick()
        // My feedback is built from the intent the help screen started.
        return cloud.start(MyFeedbackActivity::class.java, shadowOf(help).nextStartedActivity)
    }

    /** Picks [product] (if any) on the feedback screen, writes [text] and submits it. */
    private fun submit(screen: FeedbackActivity, product: String?, text: String) {
        if (product != null) {
            screen.findViewById<View>(R.id.tvProduct).performClick()
            // The product list opens as a popup window; its items are TextValue, matched on their
            // value.
            val list = shadowOf(app).latestPopupWindow.contentView as ListView
            // first() throws if the product is not offered, failing the test there.
            val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as TextValue).value == product }
            list.performItemClick(null, at, at.toLong())
        }
        screen.findViewById<EditText>(R.id.etContent).setText(text)
        screen.findViewById<View>(R.id.btnSubmit).performClick()
    }

    /** The feedback screen that [from] started, used to submit, and its result handed back. */
    private fun feedback(from: Activity, product: String, text: String) {
        // Taken once from the shadow, then used both to build the screen and to deliver its
        // result.
        val started = shadowOf(from).nextStartedActivityForResult
        val screen = cloud.start(FeedbackActivity::class.java, started.intent)
        submit(screen, product, text)
        // The submit goes to the server asynchronously; the screen finishes only once it succeeds.
        awaitMain { screen.isFinishing }
        // Robolectric does not pass results between activities built separately, so the result is
        // delivered to from by hand.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** The rows of my feedback once the list shows, one a thread. */
    private fun threads(screen: MyFeedbackActivity, count: Int): List<View> {
        val lv = screen.findViewById<ListView>(R.id.lv)
        // Waits until the list shows exactly count rows, so a list that has not yet reloaded keeps
        // the wait going.
        awaitMain { lv.visibility == View.VISIBLE && lv.adapter.count == count }
        // Rows are built fresh from the adapter with no convert view.
        return (0 until count).map { lv.adapter.getView(it, null, lv) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each reply is read as its type label joined to its content, e.g. the service label followed
     * by ": Please update".
     */
    private fun View.replies() = findViewById<android.view.ViewGroup>(R.id.replyContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it).text(R.id.tvType) + c.getChildAt(it).text(R.id.tvContent) }
    }

    /**
     * Asserts that tvEnd reads as the new-feedback action before tapping it.
     */
    private fun tapNew(screen: MyFeedbackActivity) = screen.findViewById<TextView>(R.id.tvEnd).also {
        assertEquals(app.getString(R.string.app_new_feedback), it.text.toString())
    }.performClick()

    @Test
    fun aFeedbackSubmittedForAProductAppearsInMyFeedback() {
        logIn()
        val mine = openMyFeedback()
        awaitMain { mine.findViewById<View>(R.id.layoutNoData).visibility == View.VISIBLE }
        tapNew(mine)
        feedback(mine, "AK2000", "The pan axis drifts")

        val thread = threads(mine, 1).single()
        // The asked text is shown with a leading space.
        assertEquals(" The pan axis drifts", thread.text(R.id.tvAsk))
        assertEquals(app.getString(R.string.all_ask_reply_count_pattern, 1), thread.text(R.id.tvCount))
    }

    @Test
    fun aReplyContinuedOnAThreadJoinsIt() {
        logIn()
        val feedback = DataSourceFactory().getDataSource(FeedbackDataSource::class.java)
        // Feedback is put on the server directly through the data source, and each Done is awaited
        // before the screen opens.
        assertEquals(true, Done().also { feedback.submitFeedback(mail, "Older question", "G6", -1, -1, it) }.await())
        assertEquals(true, Done().also { feedback.submitFeedback(mail, "The tilt motor hums", "SPG2", -1, -1, it) }.await())
        // Sent from another address, this one comes back as the service reply on the older thread.
        assertEquals(true, Done().also { feedback.submitFeedback("staff@service.example", "Please update", null, 1, -1, it) }.await())
        val mine = openMyFeedback()
        // newest thread first; the older one holds the service's reply
        val rows = threads(mine, 2)
        assertEquals("The tilt motor hums", rows[0].text(R.id.tvAsk))
        assertEquals(listOf(app.getString(R.string.custom_service) + ": Please update"), rows[1].replies())

        // Continuing a thread starts the feedback screen for a result, and feedback() then submits
        // and returns through it.
        rows[0].findViewById<View>(R.id.tvContinueFeedback).performClick()
        feedback(mine, "SPG2", "It still hums")

        // A reply joins the existing thread instead of adding one, so there are still two threads.
        val thread = threads(mine, 2)[0]
        assertEquals("The tilt motor hums", thread.text(R.id.tvAsk))
        val reply = thread.replies().single()
        // Only the prefix and the end are checked; whatever lies between them is not.
        assertTrue(reply, reply.startsWith(app.getString(R.string.me) + ": ") && reply.endsWith("It still hums"))
        assertEquals(app.getString(R.string.all_ask_reply_count_pattern, 2), thread.text(R.id.tvCount))
    }

    @Test
    fun anEmptyTextOrNoProductOrNoUserIsStoppedWithItsPrompt() {
        // Opened with no intent and no logged-in user.
        val screen = cloud.start(FeedbackActivity::class.java)
        submit(screen, null, "Text without a product")
        assertEquals(app.getString(R.string.app_select_product), ShadowToast.getTextOfLatestToast())
        // Whitespace-only text counts as empty, so the empty-feedback prompt is shown.
        submit(screen, "G6", "   ")
        assertEquals(app.getString(R.string.app_feedback_empty), ShadowToast.getTextOfLatestToast())
        // nobody logged in: the prompt, and the screen is not held by a loading dialog
        submit(screen, "G6", "The roll axis tilts")
        assertEquals(app.getString(R.string.app_not_logged_in), ShadowToast.getTextOfLatestToast())
        // There may be no dialog at all, hence the null-safe check.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aRefusedSubmitStaysOnTheScreenWithItsPrompt() {
        logIn()
        // a reply to a thread that the cloud does not hold
        val screen = cloud.start(FeedbackActivity::class.java, Intent(app, FeedbackActivity::class.java).putExtra("fid", 99).putExtra("tid", -1))
        submit(screen, "G6", "Lost reply")
        awaitMain { ShadowToast.getTextOfLatestToast() == app.getString(R.string.app_submit_failed) }
        // The loading dialog shown for the submit must be dismissed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun myFeedbackWithoutAUserCloses() {
        // With nobody logged in, my feedback finishes itself at once.
        assertTrue(openMyFeedback().isFinishing)
    }

    @Test
    fun myFeedbackOfflineFailsAndItsRetryLoads() {
        logIn()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The live network info is kept so it can be restored for the retry.
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        val mine = openMyFeedback()
        val failed = mine.findViewById<View>(R.id.layoutLoadFailed)
        // With no active network the failure is shown straight away, with no wait.
        assertEquals(View.VISIBLE, failed.visibility)

        connectivity.setActiveNetworkInfo(online)
        // Tapping the failure layout retries. With no feedback on the server, the retry ends on
        // the no-data layout.
        failed.performClick()
        awaitMain { mine.findViewById<View>(R.id.layoutNoData).visibility == View.VISIBLE }
    }
}
