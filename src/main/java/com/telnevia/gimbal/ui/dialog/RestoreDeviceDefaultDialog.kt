/*
 * Asks the user to confirm restoring a BLE gimbal's default settings. On OK it sends one set
 * request, shows a loading indicator, and after fixed delays clears the device's cache, shows a
 * done message, posts an EventBus event and closes. Cancel just dismisses the dialog.
 */
package com.telnevia.gimbal.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.view.View

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.BaseDialog

import com.telnevia.gimbal.AppResources
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.request.SetRequest
import com.wang.avi.AVLoadingIndicatorView

import org.greenrobot.eventbus.EventBus

class RestoreDeviceDefaultDialog(
    device: BleDevice,
    activity: Activity
) : BaseDialog<RestoreDeviceDefaultDialog>(activity, AppResources.layout.dialog_restore_default_settings) {
    init {
        // The width is 80% of the shorter screen edge with a fixed 180dp height, so a 1080 shorter
        // edge gives 864 px wide.
        setSize((UiUtils.getDisplayScreenWidth().coerceAtMost(UiUtils.getDisplayScreenHeight()) * 0.8).toInt()
            , UiUtils.dp2px(180f))
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.WHITE)
        builder.round(UiUtils.dp2pxF(10f))
        view.background = builder.build()
        val indicator = view.findViewById<AVLoadingIndicatorView>(AppResources.id.indicator)
        val layoutConfirm = view.findViewById<View>(AppResources.id.layoutConfirm)
        val tvResetOk = view.findViewById<View>(AppResources.id.tvResetOk)
        view.findViewById<View>(AppResources.id.tvCancel).setOnClickListener {
            dismiss()
        }
        val tvOk = view.findViewById<View>(AppResources.id.tvOk)
        tvOk.setOnClickListener {
            // Once the request is sent, cancelling is blocked so the dialog stays up until the
            // timed dismiss closes it.
            setCancelable(false)
            val builder = Gimbal.instance.getRequesterProvider(device).getGeneralRequestBuilder()
            // Parameter 56: restore the device's default settings
            builder.addRequest(SetRequest(56))
            builder.buildAndExecSet()
            layoutConfirm.visibility = View.GONE
            indicator.visibility = View.VISIBLE
            indicator.show()
            // The steps are timed rather than tied to a reply: 2000 ms after sending, the gimbal
            // cache for this device is cleared and the done text shows, then the dialog closes
            // 1000 ms later.
            view.postDelayed({
                Gimbal.instance.clearCache(device)
                tvResetOk.visibility = View.VISIBLE
                indicator.visibility = View.GONE
                // Other components learn from this event that defaults were restored, posted only
                // after the cache was cleared.
                EventBus.getDefault().post("com.telnevia.gimbal.RESTORE_DEFAULT_SETTINGS")
                view.postDelayed({
                    dismiss()
                }, 1000)
            }, 2000)
        }
    }
}
