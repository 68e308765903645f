/*
 * Shows IText rows and marks the row at selectedPosition with the selected state and a check
 * drawable. Assigning a new selectedPosition re-binds the whole list, not just the affected rows.
 */
package com.telnevia.gimbal.ui.adapter

import android.widget.TextView

import cn.wandersnail.commons.base.interfaces.IText

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.telnevia.gimbal.R

class SingleChoiceListAdapter(data: List<IText>?):
    BaseQuickAdapter<IText, BaseViewHolder>(R.layout.item_motor, data as MutableList<IText>?) {

    var selectedPosition = 0
        set(value) {
            // Assigning the value it already holds is ignored. For example, setting 2 while it is
            // 2 triggers no refresh, while setting 3 calls notifyDataSetChanged and every row is
            // bound again.
            if (field != value){
                field = value
                notifyDataSetChanged()
            }
        }


    override fun convert(helper: BaseViewHolder, item: IText) {
        helper.setText(R.id.tv_motor_item, item.getText())
        val textView = helper.getView<TextView>(R.id.tv_motor_item)
        if (helper.layoutPosition == selectedPosition) {
            textView.isSelected = true
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.g_sure, 0)
        } else {
            textView.isSelected = false
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

}
