/*
 * Open for subclasses; values are int keys in a SparseArray, so putting a value twice replaces its
 * Property.
 */
package com.telnevia.lib.gimbal.property

import android.util.SparseArray

/**
 * 一组可选值的属性，每个值有自己的支持条件
 */
open class PropertyGroup : Property() {
    /**
     * 值到其属性的映射
     */
    val supportedValues = SparseArray<Property>()

    /**
     * 至少列出一个值时支持
     */
    override fun isSupported(): Boolean {
        return supportedValues.size() > 0
    }
}
