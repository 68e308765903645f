/*
 * Binds one firmware row in the update entrance list. The row shows a title picked by firmware
 * type, either the local version or a "new" badge, and a description from the activity's helper.
 * Version data comes from the GimbalModule holder. A dual-chip gimbal with no entry of its own
 * uses the plain gimbal's versions instead.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Context
import android.view.View
import android.widget.TextView
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.textview.RoundTextView
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.AppResources.GimbalResIds
import com.telnevia.gimbal.GimbalModule
import com.telnevia.lib.gimbal.entity.Firmware

/**
 * 不同类型的固件入口提示界面
 */
class FirmwareItemViewHolder(
    private val adapter: EntranceListAdapter,
    context: Context,
    resId: Int
) : InflatedViewHolder<FirmwareUpdateEntranceActivity.EntranceItem>(context, resId) {

    private val tvName = getView<TextView>(AppResources.id.tvName)
    private val tvValue = getView<TextView>(AppResources.id.tvValue)
    private val tvDesc = getView<TextView>(AppResources.id.tvDesc)
    private val newView = getView<RoundTextView>(AppResources.id.newView)

    override fun onBind(item: FirmwareUpdateEntranceActivity.EntranceItem, position: Int) {
        // Every type not listed here, including any added later to Firmware.Type, gets the
        // keyboard_upgrade title.
        tvName.text = adapter.activity.getString(
            when (item.type) {
                Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> GimbalResIds.gimbal_upgrade

                Firmware.Type.BLUETOOTH -> GimbalResIds.bluetooth_baord_upgrade

                Firmware.Type.ICON_LIBRARY -> GimbalResIds.gallery_upgrade

                Firmware.Type.USB_HUB -> GimbalResIds.usb_hub_upgrade

                else -> GimbalResIds.keyboard_upgrade
            }
        )
        var versions = GimbalModule.getInstance().holder.getVersions(item.type)
        // This fallback applies only to DUAL_CHIP_GIMBAL, and only when it has no versions of its
        // own.
        if (item.type == Firmware.Type.DUAL_CHIP_GIMBAL && versions == null) {
            versions = GimbalModule.getInstance().holder.getVersions(Firmware.Type.GIMBAL)
        }
        if (versions != null) {
            // An empty local version gives empty text instead of a bare "V ".
            tvValue.text = if (versions.local.isNotEmpty()) "V ${versions.local}" else ""
            // If the firmware is not up to date, the badge takes the place of the version text.
            // INVISIBLE keeps the text's layout space, so the row does not shift.
            if (!versions.isUpToDate) {//非最新版本 显示new
                tvValue.visibility = View.INVISIBLE
                newView.visibility = View.VISIBLE
                newView.updateBackground()
            } else {
                tvValue.visibility = View.VISIBLE
                newView.visibility = View.INVISIBLE
            }
        } else {
            // With no version info, neither the version nor the badge is shown.
            tvValue.visibility = View.INVISIBLE
            newView.visibility = View.INVISIBLE
        }
        // The description is set for every item, whether or not version info exists.
        tvDesc.text = adapter.activity.helper.getDescription(item.type)
    }
}
