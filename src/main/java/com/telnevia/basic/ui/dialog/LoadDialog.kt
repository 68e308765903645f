/*
 * A 160dp square loading dialog built on AutoDismissDialog, so the auto-dismiss controller hooks
 * still run on show, cancel and dismiss. It can be turned to match the device orientation through
 * Rotatable, and the message line stays hidden until non-empty text is set. The indicator, its
 * color, the background color and the text color can each be changed after construction.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.AppResources
import com.telnevia.basic.interfaces.Rotatable
import com.wang.avi.AVLoadingIndicatorView

open class LoadDialog(activity: Activity) : AutoDismissDialog(activity, AppResources.Layout.dialog_load), Rotatable {
    private val indicator: AVLoadingIndicatorView = view.findViewById(AppResources.Id.indicator)
    private val tvMsg: TextView = view.findViewById(AppResources.Id.tvMsg)
    /**
     * Starts at -1 so the first rotate call always applies, even for a rotation of 0.
     */
    private var currentRotation = -1

    init {
        setSize(UiUtils.dp2px(160f), UiUtils.dp2px(160f))
        setIndicatorColor(ContextCompat.getColor(activity, AppResources.Color2.text_color_blue))
        indicator.show()
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(8f))
        view.background = builder.build()
        setCancelable(false)
        // Starts with an empty message, so the message view begins hidden.
        setText("")
    }

    override fun rotate(rotation: Int) {
        // A repeated rotation with the same value skips rewriting the view rotation.
        if (rotation != currentRotation) {
            currentRotation = rotation
            view.rotation = rotation.toFloat()
        }
    }

    /**
     * Replaces the white background set in init with a new drawable that keeps the same 8dp corner
     * radius.
     */
    fun setBackgroundColor(color: Int) {
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(color)
        builder.round(UiUtils.dp2pxF(8f))
        view.background = builder.build()
    }

    fun setIndicator(indicatorName: String) {
        indicator.setIndicator(indicatorName)
    }

    fun setIndicatorColor(color: Int) {
        indicator.setIndicatorColor(color)
    }

    /**
     * 设置提示消息
     */
    fun setText(resId: Int) {
        tvMsg.setText(resId)
        // An empty string resource also resolves to empty text here, so the message view is set to
        // GONE.
        tvMsg.visibility = if (TextUtils.isEmpty(tvMsg.text.toString())) View.GONE else View.VISIBLE
    }

    /**
     * 设置提示消息
     */
    fun setText(text: CharSequence) {
        tvMsg.text = text
        tvMsg.visibility = if (TextUtils.isEmpty(tvMsg.text.toString())) View.GONE else View.VISIBLE
    }

    fun setTextColor(color: Int) {
        tvMsg.setTextColor(color)
    }
}
