package com.telnevia.lib.gimbal.data

/**
 * 按键点击，type为按键编号
 */
data class KeyClick @JvmOverloads constructor(val type: Int, val isLongClick: Boolean = false)
