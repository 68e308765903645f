/*
 * Builds a settings-style row by inflating the item_with_arrow layout into this FrameLayout and
 * configuring its icon, title, value, arrow, dividers, new-mark and message count from XML
 * attributes. The init block reads every attribute, recycles the TypedArray, then looks up the
 * child views, so the lateinit fields are set before any setter can be called. Each public setter
 * afterwards changes the text or visibility of one child view.
 */
package com.telnevia.basic.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.telnevia.basic.AppResources

class ArrowItem(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var iconView: ImageView
    private lateinit var arrowView: ImageView
    private lateinit var contentView: TextView
    private lateinit var valueView: TextView
    private lateinit var newView: View
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View
    private lateinit var msgNumView: TextView

    /**
     * Hiding uses INVISIBLE, so the arrow keeps its layout space.
     */
    fun setArrowVisible(visible: Boolean) {
        arrowView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setBottomDividerVisible(visible: Boolean) {
        bottomDivider.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Unlike the other toggles, the icon uses GONE, so hiding it frees its space in the layout.
     */
    fun setIconVisible(visible: Boolean) {
        iconView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the count as decimal text, e.g. 12 becomes "12"; its visibility is set separately by
     * setMsgNumVisible.
     */
    fun setMsgNum(num: Int) {
        msgNumView.text = Integer.toString(num)
    }

    fun setMsgNumVisible(visible: Boolean) {
        msgNumView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setNewViewVisible(visible: Boolean) {
        newView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setTitle(@StringRes resId: Int) {
        contentView.setText(resId)
    }

    fun setTitle(text: String) {
        contentView.text = text
    }

    fun setTopDividerVisible(visible: Boolean) {
        topDivider.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setValue(@StringRes resId: Int) {
        valueView.setText(resId)
    }

    fun setValue(text: String) {
        valueView.text = text
    }

    init {
        // Defaults when an attribute is absent: top divider hidden, bottom divider, icon and arrow
        // shown, message count hidden.
        val ta = context.obtainStyledAttributes(attrs, AppResources.Styleable.ArrowItem)
        val hasTopDivider = ta.getBoolean(AppResources.Styleable.ArrowItem_base_TopDividerVisible, false)
        val hasBottomDivider =
            ta.getBoolean(AppResources.Styleable.ArrowItem_base_BottomDividerVisible, true)
        val showIcon = ta.getBoolean(AppResources.Styleable.ArrowItem_base_IconVisible, true)
        val showArrow = ta.getBoolean(AppResources.Styleable.ArrowItem_base_ArrowVisible, true)
        val showMsgNum = ta.getBoolean(AppResources.Styleable.ArrowItem_base_MsgNumVisible, false)
        val content = ta.getString(AppResources.Styleable.ArrowItem_base_Content)
        val value = ta.getString(AppResources.Styleable.ArrowItem_base_Value)
        val icon = ta.getDrawable(AppResources.Styleable.ArrowItem_base_Icon)
        // -1 means no height was given, which leaves the inflated root's layout height untouched.
        val contentHeight =
            ta.getDimensionPixelSize(AppResources.Styleable.ArrowItem_base_ContentHeight, -1)
        val iconPadding = ta.getDimensionPixelSize(AppResources.Styleable.ArrowItem_base_IconPadding, 0)
        // All values are copied out above, so the TypedArray can be recycled before the views are
        // configured.
        ta.recycle()
        // Inflating with this as parent attaches the layout to the FrameLayout, which is why the
        // children are found through this view's findViewById and root carries layout params.
        val root = View.inflate(context, AppResources.Layout.item_with_arrow, this).findViewById<View>(
            AppResources.Id.root
        )
        iconView = findViewById(AppResources.Id.ivIcon)
        arrowView = findViewById(AppResources.Id.ivArrow)
        // The arrow is always tinted light gray, whatever the drawable's own color.
        arrowView.setColorFilter(Color.LTGRAY)
        contentView = findViewById(AppResources.Id.tvContent)
        valueView = findViewById(AppResources.Id.tvValue)
        newView = findViewById(AppResources.Id.newView)
        topDivider = findViewById(AppResources.Id.topDivider)
        bottomDivider = findViewById(AppResources.Id.bottomDivider)
        msgNumView = findViewById(AppResources.Id.tvMsgNum)
        // The same padding on all four sides shrinks the drawn icon inside its view; it defaults
        // to 0.
        iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        topDivider.visibility = if (hasTopDivider) View.VISIBLE else View.INVISIBLE
        bottomDivider.visibility = if (hasBottomDivider) View.VISIBLE else View.INVISIBLE
        msgNumView.visibility = if (showMsgNum) View.VISIBLE else View.INVISIBLE
        arrowView.visibility = if (showArrow) View.VISIBLE else View.INVISIBLE
        // A missing icon attribute yields null, leaving the image view empty.
        iconView.setImageDrawable(icon)
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        contentView.text = content
        valueView.text = value
        // A height of 0 or more is applied both as the fixed height and as the minimum height of
        // root, e.g. 48dp at 3x density gives 144px for both.
        if (contentHeight >= 0) {
            val params: ViewGroup.LayoutParams = root.layoutParams
            params.height = contentHeight
            root.minimumHeight = contentHeight
            root.layoutParams = params
        }
        // Runs after the superclass constructor, so it replaces any background set in XML with
        // white.
        setBackgroundColor(Color.WHITE)
    }
}
