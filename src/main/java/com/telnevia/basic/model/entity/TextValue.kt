/*
 * Wraps a string as an IText whose equality and hash code depend only on that string, so equal
 * strings give equal values.
 */
package com.telnevia.basic.model.entity

import cn.wandersnail.commons.base.interfaces.IText

class TextValue(val value: String) : IText {
    override fun getText() = value

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextValue) return false
        return value == other.value
    }
}
