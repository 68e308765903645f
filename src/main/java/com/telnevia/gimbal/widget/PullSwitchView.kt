/*
 * Vertical container that slides its first child down to uncover a second child laid out just
 * above its top edge. Every offset is a negative scrollY: touch drags set it directly in
 * scrollWithTouch, while flings, expand, collapse and release snaps run the ListenableScroller,
 * whose ticks come back through scrollWithTouch(null). onTouchEvent feeds the gesture detector
 * before deciding whether to snap, so the flinging flag set by a fling stops the snap. Each scroll
 * change reports the revealed fraction of the view's height to onScrollListener.
 */
package com.telnevia.gimbal.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator

import cn.wandersnail.widget.ListenableScroller

import kotlin.math.abs

/**
 * 类似QQ项目列表，可下拉折叠上面的布局
 *
 *
 * *注意：*只可放两个子view，内容必须放在第一个子view（底部），折叠内容放在第二个子view（顶部）
 */
class PullSwitchView : ViewGroup {
    /**
     * 底部滑动监听
     */
    interface OnScrollListener {
        /**
         * 折叠距离变化的回调
         *
         * @param offsetPersent    折叠百分比，从0闭合到1完全折叠
         * @param offsetDistance 滚动距离的Y
         */
        fun onScroll(offsetPersent: Float, offsetDistance: Int)
    }

    /**
     * Animates scrollY for flings and snaps; its current Y is copied into the view on each tick.
     */
    private val scroller: ListenableScroller
    /**
     * Touch anchor: the finger Y, with touchStartScrollY as the scrollY it started from; both are
     * reset when a drag hits a limit, so reversing responds at once.
     */
    private var lastTouchY = 0f
    private var touchStartScrollY = 0
    private var contentView: View? = null
    private var foldView: View? = null
    /**
     * Set by a recognised fling so the release that ends it does not also start a threshold snap;
     * cleared on the next ACTION_DOWN.
     */
    private var flinging = false
    /**
     * Fraction of the view height a drag must reveal for release to open, e.g. setting -1 gives
     * 0.2 and 1.5 gives 1.0.
     */
    var threshold = 0.3f
        set(threshold) {
            field = if (threshold <= 0) 0.2f else if (threshold > 1) 1.0f else threshold
        }
    private var gestureDetector: GestureDetector? = null

    /**
     * 获取底部滑动监听
     *
     * @return 底部滑动监听
     */
    /**
     * 设置底部滚动监听
     *
     * @param onScrollListener 监听
     */
    var onScrollListener: OnScrollListener? = null

    /**
     * 底部view是否打开了
     *
     * @return `true`（完全打开）；`false`（折叠）
     */
    var isOpened = false
        /**
         * Changed by expand, collapse, flings and a touch release that snaps by threshold.
         */
        private set

    /**
     * 获取是否可通过下拉触摸来折叠底部视图
     *
     * @return `true`（触摸下拉可折叠底部），`false`（不可触摸下拉折叠底部）
     */
    /**
     * 设置是否可通过下拉触摸来折叠底部视图
     *
     * @param enabled `true`（触摸下拉可折叠底部），`false`（不可触摸下拉折叠底部）
     */
    var isTouchFoldEnabled = false

    /**
     * 构造器
     *
     * @param context 上下文
     * @param attrs   属性s
     */
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        scroller = ListenableScroller(context, AccelerateInterpolator())
        scroller.setOnScrollListener(object : ListenableScroller.OnScrollListener {
            override fun onFlingFinish(scroller: ListenableScroller) {
            }

            override fun onScroll(scroller: ListenableScroller) {
                scrollWithTouch(null)
            }

            override fun onScrollFinish(scroller: ListenableScroller) {
            }
        })
        gestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    val absVelocityY = abs(velocityY)
                    if (absVelocityY < 800 || velocityY < 0 && !isTouchFoldEnabled) {
                        // 速度小于800，或不可触摸折叠时向上滑，忽略
                        return false
                    }
                    // Slower flings are raised to 8000 in their own direction, e.g. 1500 becomes
                    // 8000 and -900 becomes -8000, so a short fling still reaches an end.
                    var newVelocityY = velocityY
                    if (abs(newVelocityY) < 8000) {
                        newVelocityY = if (newVelocityY <= 0) {
                            -8000f
                        } else {
                            8000f
                        }
                    }
                    // Scroll velocity is the negated finger velocity and Y is bounded to
                    // -height..0, so a downward fling moves toward fully open.
                    scroller.fling(
                        scrollX,
                        scrollY,
                        (-velocityX).toInt(),
                        (-newVelocityY).toInt(),
                        0,
                        0,
                        -height,
                        0
                    )
                    flinging = true
                    // Open state follows the fling direction and is set now, before the animation
                    // ends.
                    isOpened = velocityY > 0
                    return true
                }
            })
    }

    /**
     * A fixed dimension gives an exact spec, MATCH_PARENT keeps the parent's mode and size, and
     * any other negative value gives spec 0 (UNSPECIFIED, size 0).
     */
    private fun childMeasureSpec(parentMode: Int, parentSize: Int, childDimension: Int): Int {
        var parentMode = parentMode
        if (childDimension >= 0) {
            return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY)
        }
        when (childDimension) {
            LayoutParams.MATCH_PARENT -> {
            }
            LayoutParams.WRAP_CONTENT -> {
                parentMode = if (parentMode == MeasureSpec.EXACTLY) {
                    //如果是EXACTLY，则变为AT_MOST，因为要限制子视图的最大宽度
                    MeasureSpec.AT_MOST
                } else {
                    parentMode
                }
            }
            else -> return 0
        }
        return MeasureSpec.makeMeasureSpec(parentSize, parentMode)
    }

    /**
     * A null event means an animation tick and copies the scroller's Y. Otherwise, with anchor
     * scrollY 0 and anchor Y 100, a finger at 250 gives -150; a fold 120 px tall clamps that to
     * -120 and re-anchors, and anything above 0 clamps to 0.
     */
    private fun scrollWithTouch(event: MotionEvent?) {
        var newScrollY: Int
        if (event == null) {
            newScrollY = scroller.currY
        } else {
            newScrollY = (touchStartScrollY - event.y + lastTouchY).toInt()
            if (newScrollY > 0) {
                lastTouchY = event.y
                touchStartScrollY = 0
                newScrollY = 0
            } else if (newScrollY < -foldView!!.measuredHeight) {
                newScrollY = -foldView!!.measuredHeight
                lastTouchY = event.y
                touchStartScrollY = newScrollY
            }
        }
        scrollTo(0, newScrollY)
        invalidate()
    }

    /**
     * Reports only for scrollY at or below 0 on a laid-out view, e.g. scrollY -300 with height
     * 1200 reports 0.25 and 300.
     */
    private fun dispatchScrollProgress() {
        if (scrollY <= 0 && height > 0) {
            val percent = -scrollY.toFloat() / height
            onScrollListener?.onScroll(percent, -scrollY)
        }
    }

    /**
     * No-op when already closed; the animated path scrolls from the current offset back to 0 over
     * 300 ms.
     */
    fun collapse(animated: Boolean) {
        if (isOpened) {
            isOpened = false
            if (animated) {
                scroller.startScroll(0, scrollY, 0, -scrollY, 300)
            } else {
                scrollTo(0, 0)
            }
        }
    }

    /**
     * No-op when already open.
     */
    fun expand(animated: Boolean) {
        if (!isOpened) {
            isOpened = true
            if (animated) {
                // Moves from the current offset so it always ends at -height.
                scroller.startScroll(0, scrollY, 0, -height - scrollY, 300)
            } else {
                scrollTo(0, -height)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the first two children are used: the first is the content, the second the fold.
        if (childCount < 2) {
            throw IllegalStateException("布局至少有俩孩子")
        }
        contentView = getChildAt(0)
        foldView = getChildAt(1)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The fold sits wholly above the top edge, so it shows only while scrollY is negative.
        contentView!!.layout(0, 0, r - l, b - t)
        foldView!!.layout(0, -foldView!!.measuredHeight, r - l, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sets this view's own size; each child gets the spec sizes less padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val specModeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val specModeHeight = MeasureSpec.getMode(heightMeasureSpec)
        val specWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val specHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        foldView!!.measure(
            childMeasureSpec(specModeWidth, specWidth, foldView!!.layoutParams.width),
            childMeasureSpec(specModeHeight, specHeight, foldView!!.layoutParams.height)
        )
        contentView!!.measure(
            childMeasureSpec(specModeWidth, specWidth, contentView!!.layoutParams.width),
            childMeasureSpec(specModeHeight, specHeight, contentView!!.layoutParams.height)
        )
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        dispatchScrollProgress()
    }

    /**
     * Re-applies the end offset for the current state, so a resize leaves the view fully open or
     * fully closed.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (isOpened) {
            scrollTo(0, -this.height)
        } else {
            scrollTo(0, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A new touch stops any running animation and takes the current finger Y and scrollY as
        // the anchor.
        if (e.action == MotionEvent.ACTION_DOWN) {
            flinging = false
            if (!scroller.isFinished) {
                scroller.abortAnimation()
            }
            lastTouchY = e.y
            touchStartScrollY = scrollY
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            // Moves below the anchor Y always drag; moves above it drag only when touch folding is
            // on.
            if (e.y > lastTouchY || isTouchFoldEnabled) {
                scrollWithTouch(e)
            }
        }
        // Runs before the release check so onFling can set flinging first.
        gestureDetector!!.onTouchEvent(e)
        if (!flinging && (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL)) {
            var targetY = 0
            // E.g. scrollY -400 on a 1000 px view gives 0.4; at threshold 0.3 it snaps to the
            // fold's full height, below that back to 0.
            val dragPercent = -scrollY.toFloat() / height
            if (dragPercent >= threshold) {
                targetY = -foldView!!.measuredHeight
            }
            isOpened = targetY != 0
            scroller.startScroll(0, scrollY, 0, targetY - scrollY)
        }
        // Every event is consumed, so the whole gesture comes to this view.
        return true
    }
}
