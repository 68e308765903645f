/*
 * Shows each item of a popup list as a single TextView built in code, with its label taken from
 * the item's IText text. The constructor fixes the alignment and the row height for every row.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.wandersnail.commons.base.interfaces.IText
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.telnevia.data.R

class SimplePopupListAdapter<T : IText>(context: Context, val alignLeft: Boolean, val itemHeight: Int, data: List<T>) :
    BaseListAdapter<T>(context, data) {

    override fun createViewHolder(position: Int): BaseViewHolder<T> {
        return object : BaseViewHolder<T> {
            /**
             * This is lateinit because createView assigns it before any onBind reads it.
             */
            private lateinit var tvModel: TextView
            override fun createView(): View {
                tvModel = TextView(context)
                tvModel.setTextColor(ContextCompat.getColor(context, R.color.text_color))
                tvModel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                // Left-aligned rows start with 20dp of padding. Otherwise the text is centered
                // both ways.
                if (alignLeft) {
                    tvModel.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    tvModel.setPadding(UiUtils.dp2px( 20f), 0, 0, 0)
                } else {
                    tvModel.gravity = Gravity.CENTER
                }
                // itemHeight is in pixels and sets both the minimum and the layout height, so
                // every row is exactly that tall.
                tvModel.minHeight = itemHeight
                tvModel.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight)
                return tvModel
            }

            override fun onBind(item: T, position: Int) {
                tvModel.text = item.text
            }

        }
    }
}
