package com.telnevia.lib.gimbal.data

/**
 * 按键功能事件
 * @param type 功能类型
 * @param origin 原始的两个数据字节
 */
class KeyFunction(val type: Int, origin: ByteArray) {
    /**
     * 原始数据，每个字节按有符号数转为Int
     */
    val origin = IntArray(origin.size) { origin[it].toInt() }

    /**
     * 原始数据按小端有符号16位解析的值，例：[1, 0]为1，[0x88, 0xFF]为-120
     */
    val value = ((origin[1].toInt() shl 8) or (origin[0].toInt() and 0xFF)).toShort().toInt()
}
