/*
 * Horizontal scale ruler that splits its own width into displayScales equal cells and treats the
 * cell under the middle of the view as the selected one. A one-shot global layout listener builds
 * totalScales label-and-tick cells once the width is known, and replays any position requested
 * before that. Touch events start a polling runnable that waits for scrolling to stop, snaps to
 * the nearest cell boundary with an OverScroller, then reports the centre index through
 * OnSelectCallback. updateScaleViews restyles every cell from scrollX, blending size and colour
 * between the centre cell and its right neighbour.
 */
package com.telnevia.basic.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.RelativeLayout
import android.widget.TextView

import cn.wandersnail.commons.util.UiUtils

/**
 * Cell width is the integer width / displayScales, so positions and snap targets are multiples of
 * it; with an odd displayScales the centre cell sits exactly in the middle of the view.
 */
class ScaleSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Receives the centre index after the ruler settles, and only when it differs from the last
     * index reported.
     */
    interface OnSelectCallback {
        fun onSelect(position: Int)
    }

    // 一共几个刻度
    var totalScales = 5
    // 一屏最多显示几个刻度
    var displayScales = 5
    // 未选中状态下的刻度文字大小
    var normalTextSize = 12f
    // 选中状态下的刻度文字大小
    var selectedTextSize = 24f
    /**
     * Also used as the tick colour of enabled, unselected cells.
     */
    var normalTextColor = Color.WHITE
    var selectedTextColor = 0xffe61e08.toInt()
    /**
     * Tick colour for cells whose label text is empty; such cells never take selected sizes or
     * colours.
     */
    var disableScaleColor = 0xff555555.toInt()
    // 未选中刻度的高度
    var normalScaleHeight = 10f
    // 选中刻度的高度
    var selectedScaleHeight = 16f
    // 未选中刻度的宽度
    var normalScaleWidth = 1f
    // 选中刻度的宽度
    var selectedScaleWidth = 3f
    /**
     * Invoked only from notifySelection, so scrollToPosition never triggers it.
     */
    var onSelectCallback: OnSelectCallback? = null
        set(value) {
            field = value
        }
    /**
     * Read only while cells are built, so a new formatter shows only after rebuildScales.
     */
    var labelFormatter: LabelFormatter? = null
        set(value) {
            field = value
        }
    /**
     * Applied in bold to every label when set, also only at build time.
     */
    var typeface: Typeface? = null
    // 已选择的刻度位置，在标尺的中间
    private var _selectedPosition = 0
    /**
     * Index of the centre cell; set by programmatic scrolls, the initial build and
     * notifySelection, and not updated during a drag.
     */
    val selectedPosition: Int
        get() = _selectedPosition
    /**
     * scrollX seen on the previous poll tick; reset to 0 on lift, so the first tick compares
     * against zero.
     */
    private var lastScrollX = 0
    // 是否正在执行对齐刻度的回弹滚动
    private var scrolling = false
    /**
     * False from touch down until the snap finishes and the selection is reported.
     */
    private var settled = true

    val isSettled: Boolean
        get() = settled

    // 按比例在未选中和选中文字颜色之间过渡
    private fun blendColor(factor: Float): Int {
        // Per-channel linear blend including alpha: factor 0 yields normalTextColor and 1 yields
        // selectedTextColor; a channel going from 255 to 0 at factor 0.5 gives 127 after
        // truncation.
        val cV = normalTextColor.ushr(24)
        val rV = normalTextColor.ushr(16) and 0xff
        val gV = normalTextColor.ushr(8) and 0xff
        val bV = normalTextColor and 0xff

        val cT = selectedTextColor.ushr(24)
        val rT = selectedTextColor.ushr(16) and 0xff
        val gT = selectedTextColor.ushr(8) and 0xff
        val bT = selectedTextColor and 0xff
        return Color.argb(
            (cV + (cT - cV) * factor).toInt(),
            (rV + (rT - rV) * factor).toInt(),
            (gV + (gT - gV) * factor).toInt(),
            (bV + (bT - bV) * factor).toInt()
        )
    }

    private var scaleContainer: LinearLayout =
        LinearLayout(context)
    private val scroller: OverScroller = OverScroller(context)
    private val handler: Handler = Handler()
    /**
     * Single shared instance so touch down and resetTouchState can cancel its queued repost.
     */
    private val scrollRunnable: Runnable = ScrollSettleRunnable()
    /**
     * Kept in a field so the same instance can be removed and re-added.
     */
    private val scaleLayoutListener = ScaleLayoutListener()

    /**
     * Before cells exist there is no cell width to scroll by, so the request is stored for the
     * layout listener; otherwise it is applied after a short delay.
     */
    fun scrollToPosition(position: Int) {
        if (scaleContainer.childCount > 0) {
            postScrollToPosition(position)
        } else {
            pendingPosition = position
        }
    }

    private var lastNotifiedPosition = -1
    private var pendingPosition = -1

    /**
     * Removing the listener before adding it keeps one registration, so the next layout builds
     * exactly one new set of cells from the current totalScales, formatter and typeface; until
     * then scrollToPosition defers.
     */
    fun rebuildScales() {
        scaleContainer.removeAllViews()
        viewTreeObserver.removeOnGlobalLayoutListener(scaleLayoutListener)
        viewTreeObserver.addOnGlobalLayoutListener(scaleLayoutListener)
        requestLayout()
    }

    /**
     * The listener registered here builds the first cells once the view has a width.
     */
    init {
        overScrollMode = OVER_SCROLL_NEVER
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        viewTreeObserver.addOnGlobalLayoutListener(scaleLayoutListener)

        scaleContainer.orientation = LinearLayout.HORIZONTAL
        scaleContainer.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        addView(scaleContainer)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.apply {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new touch cancels any snap in progress and stops the polling loop, so the
                    // drag takes over.
                    settled = false
                    if (!scroller.isFinished) {
                        scrolling = false
                        scroller.abortAnimation()
                    }
                    handler.removeCallbacks(scrollRunnable)
                }

                MotionEvent.ACTION_MOVE -> {
                    // Restyles cells live while dragging; the selection is reported only after
                    // release.
                    updateScaleViews()
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    lastScrollX = 0
                    // Starts polling; scrollX may keep changing after release while a fling runs.
                    handler.post(scrollRunnable)
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun postScrollToPosition(position: Int) {
        postDelayed(
            {
                if (position >= 0 && totalScales > position) {
                    // Puts the target cell in the middle: with width 500 and displayScales 5 the
                    // cell width is 100, so position 4 scrolls to (4 - 2) * 100 = 200.
                    // Out-of-range positions are ignored.
                    val dstScrollX = (position - displayScales / 2) * (width / displayScales)
                    scrollTo(dstScrollX, 0)
                    _selectedPosition = position
                    updateScaleViews()
                }
            },
            10L
        )
    }

    private fun updateScaleViews() {
        // Negative offsets leave the previous styling untouched.
        if (scrollX >= 0) {
            // 当前滚动在一个刻度宽度内的偏移比例
            val factor = (scrollX % (width / displayScales)) / (width.toFloat() / displayScales)
            // With cell width 100 and displayScales 5, scrollX 250 gives factor 0.5 and
            // centerIndex 250 / 100 + 2 = 4, so cells 4 and 5 are each halfway between selected
            // and normal styling.
            val centerIndex = scrollX / (width / displayScales) + displayScales / 2
            for (i in 0 until scaleContainer.childCount) {
                // The casts rely on the structure built in ScaleLayoutListener: label first, then
                // the tick holder whose first child is the tick.
                val scaleLayout = scaleContainer.getChildAt(i) as ViewGroup
                val label = scaleLayout.getChildAt(0) as TextView
                val scaleParent = scaleLayout.getChildAt(1) as ViewGroup
                val scale = scaleParent.getChildAt(0)
                val params = scale.layoutParams
                val txt = label.text

                // An empty label marks a disabled cell, kept at normal tick size in
                // disableScaleColor whatever its distance from the centre.
                if (txt.isEmpty()) {
                    scale.setBackgroundColor(disableScaleColor)
                    params.height = UiUtils.dp2px(normalScaleHeight)
                    params.width = UiUtils.dp2px(normalScaleWidth)
                } else {
                    when (i) {
                        centerIndex -> {
                            // The centre cell shrinks from selected toward normal as factor grows;
                            // the float textSize setter works in sp, matching the else branch.
                            label.textSize = selectedTextSize - (selectedTextSize - normalTextSize) * factor
                            label.setTextColor(blendColor(1 - factor))
                            params.height = UiUtils.dp2px(selectedScaleHeight - (selectedScaleHeight - normalScaleHeight) * factor)
                            params.width = UiUtils.dp2px(selectedScaleWidth - (selectedScaleWidth - normalScaleWidth) * factor)
                            scale.setBackgroundColor(blendColor(1 - factor))
                        }
                        // The right neighbour grows toward selected by the same factor, so both
                        // meet halfway at 0.5.
                        centerIndex + 1 -> {
                            label.textSize = normalTextSize + (selectedTextSize - normalTextSize) * factor
                            label.setTextColor(blendColor(factor))
                            params.height = UiUtils.dp2px(normalScaleHeight + (selectedScaleHeight - normalScaleHeight) * factor)
                            params.width = UiUtils.dp2px(normalScaleWidth + (selectedScaleWidth - normalScaleWidth) * factor)
                            scale.setBackgroundColor(blendColor(factor))
                        }
                        else -> {
                            // All other enabled cells reset to normal size, and their ticks take
                            // normalTextColor.
                            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize)
                            label.setTextColor(normalTextColor)
                            params.height = UiUtils.dp2px(normalScaleHeight)
                            params.width = UiUtils.dp2px(normalScaleWidth)
                            scale.setBackgroundColor(normalTextColor)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rounds scrollX to the nearest cell boundary, an exact half rounding down: with cell width
     * 100, 260 snaps to 300 while 240 or 250 go to 200. The scroller is started and scrolling set
     * only when a move is needed; ScrollSettleRunnable then advances it. Returns whether a snap
     * started.
     */
    private fun startSnapScroll(): Boolean {
        var returnFlag = false
        val perScaleWidth = width / displayScales
        val mod = scrollX % perScaleWidth

        val finalX = if (mod > perScaleWidth / 2) scrollX + perScaleWidth - mod else scrollX - mod
        if (scrollX != finalX) {
            returnFlag = true
            scrolling = true
            val dx = finalX - scrollX
            scroller.startScroll(scrollX, 0, dx, 0)
        }
        return returnFlag
    }

    /**
     * Uses the same rounding as the snap, so once aligned the reported index equals centerIndex;
     * lastNotifiedPosition is not cleared by rebuildScales.
     */
    private fun notifySelection() {
        val halfScaleWidth = width / displayScales / 2
        val position = scrollX / (width / displayScales) + displayScales / 2 + if ((scrollX % (width / displayScales)) > halfScaleWidth) 1 else 0
        _selectedPosition = position
        if (lastNotifiedPosition != position) {
            onSelectCallback?.onSelect(position)
            lastNotifiedPosition = _selectedPosition
        }
    }

    /**
     * Ends the cycle begun by touch down; removing the callback cancels the repost already queued
     * by the current tick.
     */
    private fun resetTouchState() {
        settled = true
        scrolling = false
        lastScrollX = 0
        handler.removeCallbacks(scrollRunnable)
        notifySelection()
    }

    /**
     * Cells are built after layout because their width depends on the measured width of the view.
     */
    private inner class ScaleLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing itself first makes the listener run once per registration; otherwise every
            // later layout would append another set of cells.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            for (i in 0 until totalScales) {
                val scaleLayout = RelativeLayout(context)
                // Each cell gets a fixed width of width / displayScales, so the wrapped container
                // is totalScales cells wide.
                scaleLayout.layoutParams = LinearLayout.LayoutParams(
                    width / displayScales,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )

                val label = TextView(context)
                label.isSingleLine = true
                label.ellipsize = TextUtils.TruncateAt.END
                if (typeface != null) {
                    label.setTypeface(typeface, Typeface.BOLD)
                }
                Log.e("format", " i = $i")
                val text = if (labelFormatter != null) labelFormatter!!.format(i) else i.toString()
                label.text = text
                label.setTextColor(normalTextColor)
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, normalTextSize)

                // Label height is 1.2 times the selected text size, so growing text does not
                // resize the cell.
                val labelParams = RelativeLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    (UiUtils.dp2px(selectedTextSize) * 1.2).toInt()
                )
                labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                label.gravity = Gravity.CENTER_VERTICAL
                label.layoutParams = labelParams
                scaleLayout.addView(label)

                val scaleParent = RelativeLayout(context)
                // The tick holder is sized for the selected tick width and 1.3 times its height
                // and pinned to the bottom, leaving room for the tick to grow while centred
                // vertically inside it.
                val scaleLayoutParams = RelativeLayout.LayoutParams(
                    UiUtils.dp2px(selectedScaleWidth),
                    (UiUtils.dp2px(selectedScaleHeight) * 1.3).toInt()
                )
                scaleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                scaleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                scaleParent.layoutParams = scaleLayoutParams

                val scale = View(context)
                scale.setBackgroundColor(normalTextColor)
                // Initial size only; updateScaleViews overwrites the width and height.
                val scaleParams = RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    UiUtils.dp2px(normalScaleHeight))
                scaleParams.addRule(RelativeLayout.CENTER_VERTICAL)
                scale.layoutParams = scaleParams
                scaleParent.addView(scale)

                scaleLayout.addView(scaleParent)
                scaleContainer.addView(scaleLayout)
            }

            // Only a pending position above zero is replayed; otherwise the selection comes from
            // the current scroll offset and cells are styled without notifying.
            if (pendingPosition > 0) {
                postScrollToPosition(pendingPosition)
                pendingPosition = -1
            } else {
                _selectedPosition = scrollX / (width / displayScales) + displayScales / 2
                updateScaleViews()
            }
        }
    }

    // 抬手后轮询滚动位置，停止后对齐到最近的刻度
    private inner class ScrollSettleRunnable : Runnable {
        /**
         * Reposts itself every 30 ms before checking, so stopping always goes through
         * resetTouchState. It acts only once scrollX is unchanged since the last tick: first it
         * tries to snap, then steps the OverScroller by hand with scrollTo until
         * computeScrollOffset reports it finished.
         */
        override fun run() {
            updateScaleViews()
            handler.postDelayed(this, 30L)
            if (scrollX >= 0 && lastScrollX == scrollX) {
                if (!scrolling) {
                    if (!startSnapScroll()) {
                        resetTouchState()
                    }
                } else {
                    if (scroller.computeScrollOffset()) {
                        scrollTo(scroller.currX, 0)
                        Log.e("scrollX", "scrollX: " + scroller.currX)
                    } else {
                        resetTouchState()
                    }
                }
            }
            // Tracked only until settled; afterwards lastScrollX stays at the 0 set by
            // resetTouchState.
            if (!isSettled) {
                lastScrollX = scrollX
            }
        }
    }

    /**
     * Maps a cell index to its label text; an empty string makes that cell disabled.
     */
    interface LabelFormatter {
        fun format(position: Int): String
    }
}
