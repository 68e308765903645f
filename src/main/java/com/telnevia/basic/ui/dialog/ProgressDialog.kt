/*
 * A progress dialog that shows a message, a NumberProgressBar and an optional single button, which
 * stays hidden until setBottun is called. Its width is 85% of the shorter screen side and its
 * height wraps its content. backColor and cornerRadii are kept in fields so changing either one
 * rebuilds the background using the current value of the other. The public setters return the
 * dialog through apply, so calls can be chained.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.NumberProgressBar
import com.telnevia.basic.AppResources
import kotlin.math.min

class ProgressDialog(activity: Activity) : MyBaseDialog<ProgressDialog>(activity, AppResources.Layout.dialog_progress) {
    private val tvMsg: TextView = view.findViewById(AppResources.Id.tvMsg)
    val progressBar: NumberProgressBar = view.findViewById(AppResources.Id.progressBar)
    private val tvNegative: TextView = view.findViewById(AppResources.Id.tvNegative)
    private var listener: View.OnClickListener? = null
    /**
     * Kept so setCornerRadii can rebuild the background with whichever color was last set.
     */
    private var backColor = -1
    private var cornerRadii = 0

    init {
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(0)
        builder.setPressedColor(0x11000000)
        builder.round(4f)
        tvNegative.background = builder.build()
        tvNegative.visibility = View.GONE
        // Example: on a 1080x2340 screen, min gives 1080 and 1080 * 0.85 = 918px of width.
        setSize((min(UiUtils.getDisplayScreenWidth(), UiUtils.getDisplayScreenHeight()) * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Must be set before setBackgroundColor runs, so the first background already gets the 4dp
        // radius instead of 0.
        cornerRadii = UiUtils.dp2px(4f)
        setBackgroundColor(backColor)
        // The dialog is dismissed first, and then the caller's listener (if any) runs.
        tvNegative.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }
    }

    private fun getColorStateList(normal: Int, pressed: Int): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        return ColorStateList(states, intArrayOf(pressed, normal))
    }

    fun setBackgroundColor(@ColorInt color: Int) = apply {
        backColor = color
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(color)
        builder.round(cornerRadii.toFloat())
        view.background = builder.build()
    }

    /**
     * A second call replaces both the label and the listener, since only one button exists.
     */
    fun setBottun(resId: Int, listener: View.OnClickListener) = apply {
        tvNegative.setText(resId)
        this.listener = listener
        tvNegative.visibility = View.VISIBLE
    }

    fun setBottun(text: CharSequence, listener: View.OnClickListener) = apply {
        tvNegative.text = text
        this.listener = listener
        tvNegative.visibility = View.VISIBLE
    }

    /**
     * Changing only the radius still rebuilds the background, using the color stored in backColor.
     */
    fun setCornerRadii(cornerRadii: Int) = apply {
        this.cornerRadii = cornerRadii
        setBackgroundColor(backColor)
    }

    fun setMax(max: Int) = apply {
        progressBar.max = max
    }

    fun setMessage(resId: Int) = apply {
        tvMsg.setText(resId)
    }

    fun setMessage(msg: CharSequence) = apply {
        tvMsg.text = msg
    }

    /**
     * The value is read against whatever maximum setMax last gave the bar.
     */
    fun setProgress(progress: Int) = apply {
        progressBar.progress = progress
    }
}
