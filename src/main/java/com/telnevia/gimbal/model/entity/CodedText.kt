/*
 * Pairs a numeric code and a flag with display text that starts empty; setText replaces the text,
 * and rawText and getText both read it.
 */
package com.telnevia.gimbal.model.entity

import cn.wandersnail.commons.base.interfaces.IText

/**
 * @Description 带编号的文本
 *
 */
class CodedText @JvmOverloads constructor(val code: Int, val flag: Boolean = true) : IText {
    private var text: String = ""

    val rawText: String
        get() = text

    fun setText(text: String) {
        this.text = text
    }

    override fun getText(): String {
        return text
    }
}
