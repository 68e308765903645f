/*
 * Linear tracking-differentiator step: the acceleration comes from out's error against input and
 * from damped diff, then out and diff are Euler-integrated over period.
 */
package com.telnevia.lib.gimbal.entity

/**
 * 线性微分滤波器
 * @param params 参数集
 */
class LinearTDFilter(params: FilterParams) : TDFilter<FilterParams>(params) {
    override fun filter(input: Float) {
        val diff = -params.rate * params.rate * (params.out - input) - 2 * params.rate * params.diff
        params.out += params.period * params.diff
        params.diff += params.period * diff
    }
}
