/*
 * Builds a title bar on a FrameLayout: the constructor inflates a shared bar layout, reads the
 * TitleBar styled attributes for start and end text, the end image, and the visibility of the back
 * icon, divider and status spacer, then hands the content container to the subclass through
 * initContent. Fixed default colours are applied after initContent, so colours a subclass sets
 * during initContent are replaced. Subclasses reach the child views through protected fields, and
 * callers change them through the public setters, each of which acts on one child view.
 * findViewCached keeps an id-to-view map that lasts until clearViewCache.
 */
package com.telnevia.basic.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.AppResources

abstract class TitleBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val barView: View
    private val barContent: View
    private val rootView: View
    protected val ivBack: ImageView
    protected val tvEnd: TextView
    protected val tvStart: TextView
    protected val ivEnd: ImageView
    protected val statusView: View
    protected val backView: View
    protected val divider: View
    private var viewCache: HashMap<Int, View>? = null

    init {
        // Every attribute is read before recycle at the end of this block; the array must not be
        // used after that call.
        val array = context.obtainStyledAttributes(attrs, AppResources.Styleable.TitleBar)
        val imgRid = array.getDrawable(AppResources.Styleable.TitleBar_base_EndImg)
        val endRStr = array.getString(AppResources.Styleable.TitleBar_base_EndText)
        val startRStr = array.getString(AppResources.Styleable.TitleBar_base_StartText)
        // The back icon, divider and status spacer are shown unless the layout sets these
        // attributes to false.
        val backVisible = array.getBoolean(AppResources.Styleable.TitleBar_base_BackVisible, true)
        val dividerVisible = array.getBoolean(AppResources.Styleable.TitleBar_base_DividerVisible, true)
        val statusVisible = array.getBoolean(AppResources.Styleable.TitleBar_base_StatusVisible, true)
        barView = View.inflate(context, AppResources.Layout.view_title_bar, null)
        addView(barView)
        // These lookups search this view's own tree, so they only work after the addView call
        // above.
        rootView = findViewById(AppResources.Id.rootView)
        barContent = findViewById(AppResources.Id.layoutBarContent)
        ivBack = findViewById(AppResources.Id.ivBack)
        tvEnd = findViewById(AppResources.Id.tvEnd)
        tvStart = findViewById(AppResources.Id.tvStart)
        ivEnd = findViewById(AppResources.Id.ivEnd)
        statusView = findViewById(AppResources.Id.statusView)
        backView = findViewById(AppResources.Id.backView)
        divider = findViewById(AppResources.Id.divider)
        tvEnd.text = endRStr
        tvStart.text = startRStr
        ivBack.visibility = if (backVisible) VISIBLE else GONE
        divider.visibility = if (dividerVisible) VISIBLE else GONE
        ivEnd.setImageDrawable(imgRid)
        // Missing text or a missing image gives INVISIBLE, which keeps the view's space; the
        // visibility setters below use GONE instead.
        tvStart.visibility = if (startRStr.isNullOrEmpty()) INVISIBLE else VISIBLE
        tvEnd.visibility = if (endRStr.isNullOrEmpty()) INVISIBLE else VISIBLE
        ivEnd.visibility = if (imgRid == null) INVISIBLE else VISIBLE
        setStatusViewVisible(statusVisible)
        array.recycle()
        val contentLayout = findViewById<ViewGroup>(AppResources.Id.contentContainer)
        // This runs from the superclass constructor, before the subclass's own property
        // initializers and init blocks, so those values are not yet set here.
        initContent(context, attrs, contentLayout)
        setBarBackgroundColor(ContextCompat.getColor(context, AppResources.Color2.text_color_blue))
        // -1 is 0xFFFFFFFF, opaque white, so setColorFilter tints the icons white and the end text
        // starts white.
        setBackViewColor(-1)
        setEndTextColor(-1)
        setEndImageColor(-1)
    }

    // Subclasses fill the content container here
    protected abstract fun initContent(context: Context, attrs: AttributeSet?, parent: ViewGroup)

    // Looks up a view by id once and caches the result
    fun findViewCached(id: Int): View? {
        // A lookup that finds nothing is stored as null and searched again on the next call; found
        // views stay cached until clearViewCache, even if they are later removed from the tree.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Visibility is not changed here: when StartText was empty in the layout, the view stays
     * INVISIBLE until setStartTextVisible(true) is called.
     */
    fun setStartText(resId: Int) {
        tvStart.setText(resId)
    }

    fun setStartText(text: String) {
        tvStart.text = text
    }

    fun setStartTextVisible(visible: Boolean) {
        tvStart.visibility = if (visible) VISIBLE else GONE
    }

    fun setBarBackgroundColor(color: Int) {
        barView.setBackgroundColor(color)
    }

    fun setBarHeight(height: Int) {
        // Only the bar content row changes height, and the status spacer keeps its own height;
        // reassigning the params makes the new height take effect in layout.
        val lp: ViewGroup.LayoutParams = barContent.layoutParams
        lp.height = height
        barContent.layoutParams = lp
    }

    fun bindBackButton(activity: Activity?) {
        // The click target is backView rather than ivBack; a null activity gives a listener that
        // does nothing.
        backView.setOnClickListener(BackClickListener(activity))
    }

    fun setBackClickListener(listener: OnClickListener) {
        backView.setOnClickListener(listener)
    }

    fun setBackViewColor(color: Int) {
        ivBack.setColorFilter(color)
    }

    fun setBackVisible(visible: Boolean) {
        // The click area is hidden too, so a hidden back icon cannot still be tapped.
        ivBack.visibility = if (visible) VISIBLE else GONE
        backView.visibility = if (visible) VISIBLE else GONE
    }

    fun setDivicerVisible(visible: Boolean) {
        divider.visibility = if (visible) VISIBLE else GONE
    }

    fun setEndImageClickListener(listener: OnClickListener) {
        ivEnd.setOnClickListener(listener)
    }

    fun setEndImageColor(color: Int) {
        ivEnd.setColorFilter(color)
    }

    fun setEndImagePadding(padding: Int) {
        ivEnd.setPadding(padding, padding, padding, padding)
    }

    fun setEndImageVisible(visible: Boolean) {
        ivEnd.visibility = if (visible) VISIBLE else GONE
    }

    fun setEndText(resId: Int) {
        // Visibility follows the resolved string, so an empty resource hides the text but keeps
        // its space.
        tvEnd.setText(resId)
        tvEnd.visibility = if (tvEnd.text.isNotEmpty()) VISIBLE else INVISIBLE
    }

    fun setEndText(text: String) {
        tvEnd.text = text
        tvEnd.visibility = if (text.isNotEmpty()) VISIBLE else INVISIBLE
    }

    fun setEndTextClickListener(listener: OnClickListener) {
        tvEnd.setOnClickListener(listener)
    }

    fun setEndTextColor(color: Int) {
        tvEnd.setTextColor(color)
    }

    fun setStartTextColor(color: Int) {
        tvStart.setTextColor(color)
    }

    fun setStartTextSize(unit: Int, size: Float) {
        tvStart.setTextSize(unit, size)
    }

    fun setEndTextSize(unit: Int, size: Float) {
        tvEnd.setTextSize(unit, size)
    }

    fun setBackIconPadding(left: Int, top: Int, right: Int, bottom: Int) {
        ivBack.setPadding(left, top, right, bottom)
    }

    fun setEndTextVisible(visible: Boolean) {
        tvEnd.visibility = if (visible) VISIBLE else GONE
    }

    fun setStatusViewVisible(visible: Boolean) {
        val lp = statusView.layoutParams
        // A height of 0 collapses the spacer; otherwise it matches the height UiUtils reports for
        // the status bar.
        lp.height = if (visible) UiUtils.getStatusBarHeight() else 0
        statusView.layoutParams = lp
    }
}
