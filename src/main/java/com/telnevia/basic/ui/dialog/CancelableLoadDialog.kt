/*
 * A fixed 200dp square loading dialog with a white rounded background, a blue spinning indicator,
 * an optional message line and a cancel button. Cancelling is switched off with
 * setCancelable(false), while the tvCancel button still calls cancel() itself.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.AppResources
import com.wang.avi.AVLoadingIndicatorView

class CancelableLoadDialog(activity: Activity): MyBaseDialog<CancelableLoadDialog>(activity, AppResources.Layout.dialog_cancelabl_load) {
    private val tvMsg: TextView = view.findViewById(AppResources.Id.tvMsg)
    init {
        setSize(UiUtils.dp2px(200f), UiUtils.dp2px(200f))
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(8f))
        view.background = builder.build()
        val indicator = view.findViewById<AVLoadingIndicatorView>(AppResources.Id.indicator)
        indicator.setIndicatorColor(ContextCompat.getColor(activity, AppResources.Color2.text_color_blue))
        indicator.show()
        // The tvCancel click listener below calls cancel() directly, so it still closes the dialog
        // even with cancelling turned off here.
        setCancelable(false)
        view.findViewById<View>(AppResources.Id.tvCancel).setOnClickListener { cancel() }
    }

    /**
     * 设置提示消息
     */
    fun setText(resId: Int) {
        tvMsg.setText(resId)
        // An empty text hides the message view entirely, so the indicator has no blank line under
        // it.
        tvMsg.visibility = if (tvMsg.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    fun setText(text: CharSequence) {
        tvMsg.text = text
        tvMsg.visibility = if (tvMsg.text.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
