/*
 * Shows a list of checkable text items, drawing each row's name, a hook mark on checked items, and
 * a divider below every row but the last. check passes the position to CheckableListHelper to mark
 * that item on the backing list and then redraws. checkedItem scans for the first checked entry.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.wandersnail.commons.base.entity.CheckableItem
import cn.wandersnail.commons.base.interfaces.IText
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder

import com.telnevia.basic.debug.CheckableListHelper
import com.manfrotto.gimbal.R

class MultiLanguageListAdapter<T : CheckableItem<out IText>>(context: Context, list: List<T>) : BaseListAdapter<T>(context, list) {
    fun check(position: Int) {
        CheckableListHelper.instance.setCheckedAt(items, position, true)
        notifyDataSetChanged()
    }

    /**
     * The init block runs after the InflatedViewHolder constructor, so getView can fill the
     * non-null fields there, and onBind uses them without checks.
     */
    override fun createViewHolder(position: Int): BaseViewHolder<T> {
        return object : InflatedViewHolder<T>(context, R.layout.item_multi_language) {
            private val tvName: TextView
            private val ivHook: ImageView
            private val divider: View
            override fun onBind(item: T, position: Int) {
                tvName.text = item.data!!.text
                ivHook.visibility = if (item.isChecked) View.VISIBLE else View.INVISIBLE
                // INVISIBLE keeps the divider's space, so all rows keep the same height; with 3
                // items, only position 2 hides it.
                divider.visibility = if (position == count - 1) View.INVISIBLE else View.VISIBLE
            }

            init {
                tvName = getView(R.id.tvName)
                ivHook = getView(R.id.ivHook)
                divider = getView(R.id.divider)
            }
        }
    }

    /**
     * Returns the first checked item in list order, or null when none is checked or the list is
     * empty.
     */
    val checkedItem: T?
        get() {
            for (item in items) {
                if (item.isChecked) {
                    return item
                }
            }
            return null
        }
}
