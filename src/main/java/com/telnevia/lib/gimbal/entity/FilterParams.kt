package com.telnevia.lib.gimbal.entity

/**
 * 微分滤波器参数
 * @param rate 控制参数
 * @param period 滤波周期
 */
open class FilterParams(var rate: Float, var period: Float) {
    /**
     * 滤波输出
     */
    var out = 0f

    /**
     * 输出的微分
     */
    var diff = 0f
}
