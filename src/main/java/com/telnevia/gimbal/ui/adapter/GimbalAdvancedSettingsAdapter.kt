/*
 * Shows each string of the given list as one advanced-settings row, putting the string into the
 * row's text view; the list is cast to a mutable list for the base adapter.
 */
package com.telnevia.gimbal.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.telnevia.gimbal.R

class GimbalAdvancedSettingsAdapter(data: List<String>?) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_advance_settings, data as MutableList<String>?) {

    override fun convert(helper: BaseViewHolder, item: String) {

        helper.setText(R.id.tv_advance_item, item)
    }
}
