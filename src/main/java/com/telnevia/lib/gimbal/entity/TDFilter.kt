package com.telnevia.lib.gimbal.entity

import kotlin.math.sqrt
import kotlin.math.abs

/**
 * 微分滤波器，可处理角速度加速度问题
 * @param params 参数集
 */
abstract class TDFilter<T : FilterParams>(val params: T) {
    /**
     * 符号函数
     */
    private fun sign(x: Float): Int {
        // Zero counts as positive.
        return if (x >= 0) 1 else -1
    }

    /**
     * 符号函数的微分表现形式
     */
    private fun fsg0(x: Float, d: Float): Float {
        // For d ≥ 0 this gives 1 when -d ≤ x < d, and 0 otherwise.
        return ((sign(x + d) - sign(x - d)) shr 1).toFloat()
    }

    /**
     * 非线性微分计算
     * @param x1 input
     * @param x2 x1的微分
     * @param r 控制参数
     * @param h 滤波速度
     */
    protected fun fhan(x1: Float, x2: Float, r: Float, h: Float): Float {
        // A zero r or h would make d zero and divide by it below, so 0 is returned instead.
        if (r == 0f || h == 0f) {
            return 0f
        }
        val d = r * h * h
        val a0 = h * x2
        val y = x1 + a0
        val a1 = sqrt((8 * abs(y) + d) * d)
        val a2 = sign(y) * (a1 - d) * 0.5f + a0
        // Inside the band |y| < d this yields a0 + y, and outside it yields a2.
        val a = (a0 + y - a2) * fsg0(y, d) + a2
        return -r * (a / d - sign(a)) * fsg0(a, d) - r * sign(a)
    }

    /**
     * 滤波计算
     * @param input 输入变量
     */
    abstract fun filter(input: Float)
}
