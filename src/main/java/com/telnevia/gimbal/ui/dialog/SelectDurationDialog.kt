/*
 * Shows a duration picker built from three cyclic wheels: hours 0 to 7, and minutes and seconds 0
 * to 59, each labelled as a two-digit number. The init block first styles and sizes the dialog,
 * then wires the buttons, then binds the adapters, and only then sets the wheel positions from the
 * incoming duration. A duration containing ":" uses all three wheels and returns "HH:MM:SS". Any
 * other duration is read as a plain count of seconds, shows only the seconds wheel and returns an
 * unpadded number.
 */
package com.telnevia.gimbal.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.view.View

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.BaseDialog

import com.telnevia.basic.debug.AppUtils
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.widget.wheelview.NumericWheelAdapter
import com.telnevia.gimbal.widget.wheelview.WheelView

import kotlin.math.min

class SelectDurationDialog(activity: Activity, duration: String, callback: (String) -> Unit) :
    BaseDialog<SelectDurationDialog>(activity, AppResources.layout.dialog_select_duration) {
    private val timeWheel = view.findViewById<WheelView>(AppResources.id.wheelHour)
    private val minWheel = view.findViewById<WheelView>(AppResources.id.wheelMinute)
    private val secWheel = view.findViewById<WheelView>(AppResources.id.wheelSecond)
    /**
     * The hour wheel's range stops at 7, so an hour position past 7 has no matching item.
     */
    private val numericWheelAdapter2 = NumericWheelAdapter(activity, 0, 7, "%02d")
    private val numericWheelAdapter3 = NumericWheelAdapter(activity, 0, 59, "%02d")
    private val numericWheelAdapter4 = NumericWheelAdapter(activity, 0, 59, "%02d")

    init {
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(10F))
        view.background = builder.build()
        // Width is 75% of the shorter screen side, so it fits in either orientation; height is
        // fixed at 300dp.
        setSize(
            (min(
                UiUtils.getDisplayScreenHeight(),
                UiUtils.getDisplayScreenWidth()
            ) * 0.75).toInt(), UiUtils.dp2px(300F)
        )
        view.findViewById<View>(AppResources.id.tvCancel).setOnClickListener { dismiss() }
        // Builds the result from each wheel's displayed text, so the zero-padded format carries
        // through, for example "01:02:03".
        view.findViewById<View>(AppResources.id.tvOk).setOnClickListener {
            val result: String
            if (duration.contains(":")) {
                result =
                    numericWheelAdapter2.getItemText(timeWheel.currentItem).toString() + ":" + numericWheelAdapter3.getItemText(
                        minWheel.currentItem
                    ) + ":" + numericWheelAdapter4.getItemText(secWheel.currentItem)
            } else {
                // The text is converted to Int and back to drop the padding: item "05" becomes
                // "5". Only the seconds wheel is read here.
                result = numericWheelAdapter4.getItemText(secWheel.currentItem).toString().toInt().toString()
            }
            Logger.d("SelectDurationDialog", "b:$result")
            callback(result)
            dismiss()
        }
        numericWheelAdapter2.setLabel("")
        timeWheel.viewAdapter = numericWheelAdapter2
        timeWheel.isCyclic = true
        timeWheel.setCurrentItemColor(true)
        numericWheelAdapter3.setLabel("")
        minWheel.viewAdapter = numericWheelAdapter3
        minWheel.isCyclic = true
        minWheel.setCurrentItemColor(true)
        numericWheelAdapter4.setLabel("")
        secWheel.viewAdapter = numericWheelAdapter4
        secWheel.isCyclic = true
        secWheel.setCurrentItemColor(true)
        var i: Int
        if (duration.contains(":")) {
            // The parsed value is treated as total seconds: 3723 gives hour 1, minute 3723 % 3600
            // / 60 = 2 and second 3723 % 60 = 3.
            timeWheel.currentItem = AppUtils.instance.parseDuration(duration) / 3600
            minWheel.currentItem = AppUtils.instance.parseDuration(duration) % 3600 / 60
            i = AppUtils.instance.parseDuration(duration)
        } else {
            timeWheel.visibility = View.GONE
            minWheel.visibility = View.GONE
            // A non-numeric duration without ":" throws here. For "75", the hidden wheels get hour
            // 0 and minute 1, and the seconds wheel gets 15.
            timeWheel.currentItem = duration.toInt() / 3600
            minWheel.currentItem = duration.toInt() % 3600 / 60
            i = duration.toInt()
        }
        secWheel.currentItem = i % 60
    }
}
