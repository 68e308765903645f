/*
 * Shows a rounded white card with the connecting product's image and name while a tinted frame
 * animation spins. Assigning state either shows the animation or replaces it with a colored result
 * message. Any result state closes the dialog after one second on the main looper. The user cannot
 * cancel it, so it ends only through that timer or an explicit dismiss.
 */
package com.telnevia.gimbal.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils

import com.telnevia.basic.ui.dialog.MyBaseDialog
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.lib.gimbal.ble.BleProperties

class ConnectingDialog(activity: Activity) : MyBaseDialog<ConnectingDialog>(activity, AppResources.layout.dialog_connecting) {
    private val ivProduct = view.findViewById<ImageView>(AppResources.id.ivProduct)
    private val ivConnecting = view.findViewById<ImageView>(AppResources.id.ivConnecting)
    private val tvResult = view.findViewById<TextView>(AppResources.id.tvResult)
    private val tvProduct = view.findViewById<TextView>(AppResources.id.tvProduct)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read only in onShow, so it must be assigned before show() for the product image and name to
     * match.
     */
    var properties = BleProperties()
    private val dismissRunnable = Runnable {
        dismiss()
    }
    /**
     * CONNECTING cancels any pending auto-dismiss and brings back the animation. CONNECTED shows
     * blue success text. Any other value, including STATE_CONNECT_FAIL, shows red failure text.
     * Each non-connecting assignment schedules a dismiss 1000 ms later.
     */
    var state = STATE_CONNECTING
        set(value) {
            field = value
            if (value == STATE_CONNECTING) {
                handler.removeCallbacks(dismissRunnable)
                tvResult.visibility = View.INVISIBLE
                ivConnecting.visibility = View.VISIBLE
            } else {
                tvResult.visibility = View.VISIBLE
                ivConnecting.visibility = View.INVISIBLE
                handler.postDelayed(dismissRunnable, 1000)
                val color = if (value == STATE_CONNECTED) {
                    tvResult.setText(AppResources.string.connect_successfully)
                    AppResources.color.text_color_blue
                } else {
                    tvResult.setText(AppResources.string.connect_failed)
                    AppResources.color.colorError
                }
                tvResult.setTextColor(ContextCompat.getColor(context, color))
            }
        }

    init {
        // The width is 90% of the shorter edge and the height is 80% of that, so a 1080 shorter
        // edge gives 972x777.
        val width = (UiUtils.getDisplayScreenWidth().coerceAtMost(UiUtils.getDisplayScreenHeight()) * 0.9).toInt()
        setSize(width, (width * 0.8).toInt())
        val root = view.findViewById<View>(AppResources.id.root)
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(18f))
        root.background = builder.build()
        ivConnecting.setColorFilter(ContextCompat.getColor(context!!, AppResources.color.colorPrimary))
        // The cast requires the layout's image to be an AnimationDrawable; it is started once at
        // construction, not on each show.
        val drawable = ivConnecting.drawable as AnimationDrawable
        drawable.start()
        setCancelable(false)
        UiUtils.setFont(tvProduct, "font/DINCond-Bold.otf")
    }

    /**
     * Removes any pending timed dismiss so that it cannot fire after the dialog has already
     * closed.
     */
    override fun onDismiss() {
        handler.removeCallbacks(dismissRunnable)
    }

    override fun onShow() {
        // The model string picks the product image resource through UpdateLogExporter, and
        // officialModel gives the displayed name.
        ivProduct.setImageResource(UpdateLogExporter.getProductType(properties.model))
        tvProduct.text = properties.officialModel
    }

    companion object {
        const val STATE_CONNECTING = 0
        const val STATE_CONNECTED = 1
        const val STATE_CONNECT_FAIL = 2
    }
}
