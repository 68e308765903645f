package com.telnevia.basic.debug

import cn.wandersnail.commons.base.entity.CheckableItem

object CheckableListHelper {
    /**
     * Callers reach the helper through this as well.
     */
    val instance get() = this

    /**
     * 将指定位置的项设为 value，其余项设为 !value
     */
    fun setCheckedAt(list: List<CheckableItem<*>>, position: Int, value: Boolean) {
        // Every other item gets !value, so passing false checks all items except position.
        list.forEachIndexed { index, item ->
            item.checked = if (position == index) value else !value
        }
    }
}
