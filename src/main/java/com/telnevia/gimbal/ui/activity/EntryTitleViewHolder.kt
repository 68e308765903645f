/*
 * Binds a title row in the firmware entrance list. It puts a check drawable on the row whose
 * edition title matches the connected device's revision.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Context
import android.widget.TextView
import cn.wandersnail.widget.listview.InflatedViewHolder
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.AppResources.GimbalResIds
import com.telnevia.gimbal.battery.UpdateLogExporter

class EntryTitleViewHolder(
    private val adapter: EntranceListAdapter,
    context: Context,
    resId: Int
) : InflatedViewHolder<FirmwareUpdateEntranceActivity.EntranceItem>(context, resId) {

    private val tvTitle = getView<TextView>(AppResources.id.tvTitle)

    override fun onBind(item: FirmwareUpdateEntranceActivity.EntranceItem, position: Int) {
        tvTitle.text = item.title
        // The result depends on the helper's device, so it is read again on every bind.
        val isMulti = UpdateLogExporter.isMultiRevision(adapter.activity.helper.device)
        // A multi-revision device gets the check on the enhanced_edition title, and any other
        // device gets it on the general_edition title. For example, if isMulti is false, only a
        // general_edition row gets the check.
        if (item.title == adapter.activity.getString(GimbalResIds.enhanced_edition) && isMulti || item.title == adapter.activity.getString(
            GimbalResIds.general_edition
        ) && !isMulti
        ) {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.drawable.g_sure, 0)
        } else {
            // The drawable is cleared explicitly so a reused row does not keep the check from an
            // earlier item.
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }
}
