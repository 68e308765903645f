/*
 * Pairs a display name with an optional locale; its text is the name.
 */
package com.telnevia.gimbalCamera.model.entity

import cn.wandersnail.commons.base.interfaces.IText

data class LocaleItem(val name: String, val locale: String?) : IText {
    override fun getText(): String {
        return name
    }
}
