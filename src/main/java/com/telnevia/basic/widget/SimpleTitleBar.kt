/*
 * Title bar variant whose content is a single title TextView, inflated from a layout inside the
 * TitleBar content hook. Title text and size come from SimpleTitleBar styled attributes, the size
 * defaulting to 16 through UiUtils.dp2pxF, and the colour is then set to white; the public setters
 * adjust that TextView later.
 */
package com.telnevia.basic.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes

import cn.wandersnail.commons.util.UiUtils

import com.telnevia.basic.R

class SimpleTitleBar(context: Context, attrs: AttributeSet?) : TitleBar(context, attrs) {
    var titleView: TextView? = null
        private set

    /**
     * Both attributes are read before the TypedArray is recycled; the size is applied with
     * COMPLEX_UNIT_PX because getDimension returns pixels.
     */
    override fun initContent(context: Context, attrs: AttributeSet?, parent: ViewGroup) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SimpleTitleBar)
        val title = a.getString(R.styleable.SimpleTitleBar_base_Title)
        View.inflate(context, R.layout.view_simple_title_bar, parent)

        titleView = findViewById(R.id.tvTitle)
        titleView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(
            R.styleable.SimpleTitleBar_base_TitleTextSize, UiUtils.dp2pxF(16f)))
        titleView!!.text = title
        a.recycle()
        setTitleTextColor(Color.WHITE)
    }

    /**
     * @param unit [TypedValue.COMPLEX_UNIT_PX]、[TypedValue.COMPLEX_UNIT_DIP]、
     * [TypedValue.COMPLEX_UNIT_SP]
     */
    fun setTitleTextSize(unit: Int, size: Float) {
        // These setters do nothing until initContent has assigned titleView.
        titleView?.setTextSize(unit, size)
    }

    fun setTitle(@StringRes resId: Int) {
        titleView?.setText(resId)
    }

    fun setTitle(text: String) {
        titleView?.text = text
    }

    fun setTitleTextColor(@ColorInt color: Int) {
        titleView?.setTextColor(color)
    }
}
