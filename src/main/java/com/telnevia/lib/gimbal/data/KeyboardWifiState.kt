package com.telnevia.lib.gimbal.data

/**
 * 手柄WiFi状态
 * @param state 状态，1为已连接相机
 * @param value 状态后的两字节数值
 * @param ssid 相机WiFi名称的原始字节
 */
class KeyboardWifiState @JvmOverloads constructor(state: Byte, val value: Int, val ssid: ByteArray? = null) {
    val state: Int = state.toInt()
}
