/*
 * Decides which product models may be found in a search: either every model, through a flag, or
 * only the models named in a list.
 */
package com.telnevia.lib.gimbal.ble

import androidx.annotation.Keep

import com.telnevia.lib.gimbal.Config
import com.telnevia.lib.gimbal.Gimbal

@Keep
class BleConfig : Config() {
    /**
     * When true, isSearchable accepts any model, whatever the list holds.
     */
    private var allSearchable = false
    private val searchableModels: MutableList<String> = ArrayList()
    /**
     * 某个产品类型设备是否可搜索
     * @return `true` 如果该设备可搜索
     */
    fun isSearchable(model: String): Boolean {
        return allSearchable || searchableModels.contains(model)
    }

    /**
     * 设置所有产品类型设备可搜索
     */
    fun setAllSearchable() {
        allSearchable = true
    }

    /**
     * 设置所有产品类型设备可搜索，除了传入的参数
     *
     * @param models 指定的产品类型名称
     */
    fun setAllSearchableWithout(vararg models: String) {
        allSearchable = false
        searchableModels.clear()
        // The list is filled from the models of the properties registered at this moment. Models
        // registered later are not searchable afterwards.
        for (properties in Gimbal.instance.propertiesHolder.propertiesMap.values) {
            if (!models.contains(properties.model)) {
                searchableModels.add(properties.model)
            }
        }
    }

    /**
     * 设置某个产品类型设备是否可搜索
     */
    fun setSearchable(model: String, searchable: Boolean) {
        // Turning one model off clears the all-models flag, so after setAllSearchable with an
        // empty list, setSearchable("A", false) leaves no model searchable. Turning a model on
        // keeps the flag and adds the model at most once.
        if (!searchable) {
            allSearchable = false
        }
        if (searchable) {
            if (!searchableModels.contains(model)) {
                searchableModels.add(model)
            }
        } else {
            searchableModels.remove(model)
        }
    }

    /**
     * 设备只有该型号设备可搜索
     */
    fun setSearchableOnly(model: String) {
        allSearchable = false
        searchableModels.clear()
        searchableModels.add(model)
    }
}
