/*
 * Adapter for the firmware update entrance list, with two row kinds. Items with isNew set get view
 * type 1 and an EntryTitleViewHolder. All other items get type 0 and a FirmwareItemViewHolder.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Context
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import com.telnevia.gimbal.AppResources

class EntranceListAdapter(val activity: FirmwareUpdateEntranceActivity, context: Context) :
    BaseListAdapter<FirmwareUpdateEntranceActivity.EntranceItem>(context) {
    override fun createViewHolder(position: Int): BaseViewHolder<FirmwareUpdateEntranceActivity.EntranceItem> {
        return if (getItemViewType(position) == 0) {
            FirmwareItemViewHolder(this, context, AppResources.layout.item_firmware_update_entrance)
        } else {
            EntryTitleViewHolder(this, context, AppResources.layout.item_ota_sub_entry)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isNew) {
            1
        } else {
            0
        }
    }

    /**
     * Adds one to the base count so that the second row kind has its own view type.
     */
    override fun getViewTypeCount(): Int {
        return super.getViewTypeCount() + 1
    }
}
