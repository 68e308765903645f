package com.telnevia.lib.gimbal.data

/**
 * 变焦状态，type：0-无，1-放大，2-缩小
 */
data class ZoomState(val type: Int, val speed: Int)
