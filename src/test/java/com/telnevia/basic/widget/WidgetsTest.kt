/*
 * Builds the base widgets on a plain activity, some from attribute sets as a layout would pass
 * them, and checks what they show and report. SimpleTitleBar and ArrowItem map boolean attributes
 * to INVISIBLE or GONE. ScaleSelector snaps a scroll to the nearest scale and reports the centred
 * position. SlideBar turns touch positions into steps and calls its listener in a fixed order.
 */
package com.telnevia.basic.widget

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class WidgetsTest {
    /**
     * A new resumed activity for each test instance; close destroys it after each test.
     */
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity = controller.get()

    @After
    fun close() {
        controller.destroy()
    }

    /** Puts the view on screen at this size and lays it out. */
    private fun <T : View> show(view: T, width: Int, height: Int): T {
        // The size is applied through FrameLayout layout params, and idling the main looper lets
        // the layout pass run before any measurement is read.
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(width, height)) })
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /** The attribute set that a layout would give the view. */
    private fun attrs(vararg values: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { values.forEach { (attr, value) -> addAttribute(attr, value) } }.build()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down time and event time are both the current uptime, so each event carries its own down
        // time, with meta state 0.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun simpleTitleBarTakesItsAttributesAndReportsTaps() {
        val bar = SimpleTitleBar(activity, attrs(R.attr.base_Title to "Gimbal", R.attr.base_EndText to "Save",
            R.attr.base_BackVisible to "false", R.attr.base_DividerVisible to "false"))
        assertEquals("Gimbal", bar.titleView!!.text.toString())
        val tvEnd = bar.findViewById<TextView>(R.id.tvEnd)
        assertEquals("Save", tvEnd.text.toString())
        assertEquals(View.VISIBLE, tvEnd.visibility)
        // With end text set, the start text stays INVISIBLE, holding its space, while false for
        // back and divider means GONE.
        assertEquals(View.INVISIBLE, bar.findViewById<View>(R.id.tvStart).visibility)
        assertEquals(View.GONE, bar.findViewById<View>(R.id.ivBack).visibility)
        assertEquals(View.GONE, bar.findViewById<View>(R.id.divider).visibility)
        var saved = false
        bar.setEndTextClickListener { saved = true }
        tvEnd.performClick()
        assertTrue(saved)
    }

    @Test
    fun arrowItemTakesItsAttributes() {
        val item = ArrowItem(activity, attrs(R.attr.base_Content to "Language", R.attr.base_Value to "English",
            R.attr.base_ArrowVisible to "false", R.attr.base_IconVisible to "false", R.attr.base_ContentHeight to "60px"))
        assertEquals("Language", item.text(R.id.tvContent))
        assertEquals("English", item.text(R.id.tvValue))
        // ArrowVisible false hides the arrow but keeps its space; IconVisible false removes the
        // icon.
        assertEquals(View.INVISIBLE, item.findViewById<View>(R.id.ivArrow).visibility)
        assertEquals(View.GONE, item.findViewById<View>(R.id.ivIcon).visibility)
        // 60px sets the root row's height directly in pixels.
        assertEquals(60, item.findViewById<View>(R.id.root).layoutParams.height)
        item.setValue("Deutsch")
        assertEquals("Deutsch", item.text(R.id.tvValue))
    }

    @Test
    fun scaleSelectorSnapsToTheNearestScaleAndReportsIt() {
        val selector = ScaleSelector(activity)
        selector.totalScales = 10
        selector.labelFormatter = object : ScaleSelector.LabelFormatter {
            override fun format(position: Int) = "${position}s"
        }
        val selected = mutableListOf<Int>()
        selector.onSelectCallback = object : ScaleSelector.OnSelectCallback {
            override fun onSelect(position: Int) {
                selected.add(position)
            }
        }
        show(selector, 500, 200)
        val scales = selector.getChildAt(0) as ViewGroup
        // One child per scale, and the first child of each scale is the label from labelFormatter.
        assertEquals(10, scales.childCount)
        assertEquals("3s", ((scales.getChildAt(3) as ViewGroup).getChildAt(0) as TextView).text.toString())

        // a drag left at 260 px, with 100 px a scale, settles on 300: scale 3 + 2 in the middle
        touch(selector, MotionEvent.ACTION_DOWN, 250f, 100f)
        selector.scrollTo(260, 0)
        touch(selector, MotionEvent.ACTION_UP, 250f, 100f)
        // Two seconds of looper time let the settling scroll finish before scrollX is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(300, selector.scrollX)
        // One selection is reported for the whole gesture, once it has settled.
        assertEquals(listOf(5), selected)
        assertEquals(5, selector.selectedPosition)
        assertTrue(selector.isSettled)
    }

    @Test
    fun slideBarFollowsTheFingerAndReportsTheDrag() {
        // Ten steps across a 220 px wide bar; the touch numbers below fit ends at 10 px and 210
        // px.
        val bar = show(SlideBar(activity, attrs(R.attr.base_Max to "10", R.attr.base_SlideHeight to "20px",
            R.attr.base_SlideStrokeWidth to "2px", R.attr.base_SlideStrokeColor to "#FF0000")), 220, 40)
        val events = mutableListOf<String>()
        bar.setOnSlideBarChangeListener(object : SlideBar.OnSlideBarChangeListener {
            override fun onProgressChanged(slideBar: SlideBar, progress: Int, fromUser: Boolean) {
                events.add("$progress/$fromUser")
            }

            override fun onStartTrackingTouch(slideBar: SlideBar) {
                events.add("start")
            }

            override fun onStopTrackingTouch(slideBar: SlideBar) {
                events.add("stop")
            }
        })
        // 200 px of travel between the two ends, 20 px a step
        touch(bar, MotionEvent.ACTION_DOWN, 110f, 20f)
        touch(bar, MotionEvent.ACTION_MOVE, 190f, 20f)
        touch(bar, MotionEvent.ACTION_UP, 190f, 20f)
        // Order matters: progress 5 from the down touch comes before start, then 9 from the move,
        // then stop on up. The steps work out as (110 − 10) / 20 = 5 and (190 − 10) / 20 = 9.
        assertEquals(listOf("5/true", "start", "9/true", "stop"), events)
        bar.setProgress(2)
        // Setting progress in code still calls the listener, with fromUser false.
        assertEquals("2/false", events.last())
        assertEquals(2, bar.progress)
    }
}
