/*
 * Shows IText items as rows and marks the row at selectedPosition as selected, with a check
 * drawable on its right. selectPosition moves the mark and refreshes only the previously selected
 * row and the new one.
 */
package com.telnevia.gimbal.ui.adapter

import android.widget.TextView

import cn.wandersnail.commons.base.interfaces.IText

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.telnevia.gimbal.R

class MotorStrengthAdapter(data: List<IText>?) :
    BaseQuickAdapter<IText, BaseViewHolder>(R.layout.item_motor, data as MutableList<IText>?) {
    /**
     * It starts at 0, so the first row is marked. Assigning this field directly does not refresh
     * any rows.
     */
    var selectedPosition = 0

    override fun convert(helper: BaseViewHolder, item: IText) {
        helper.setText(R.id.tv_motor_item, item.getText())
        val textView = helper.getView<TextView>(R.id.tv_motor_item)
        // The row's layout position is compared, so any other position clears the selected state
        // and the drawable a reused row may still carry.
        if (helper.layoutPosition == selectedPosition) {
            textView.isSelected = true
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.g_sure, 0)
        } else {
            textView.isSelected = false
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    fun selectPosition(newPosition: Int) {
        // Picking the current row does nothing. Otherwise, for example moving from 1 to 4, only
        // rows 1 and 4 are re-bound.
        if (newPosition == selectedPosition) return

        val oldSelectedPosition = selectedPosition
        selectedPosition = newPosition
        notifyItemChanged(oldSelectedPosition) // 更新旧选中项的状态
        notifyItemChanged(selectedPosition) // 更新新选中项的状态
    }

}
