/*
 * Same Euler step as the linear filter, but the acceleration comes from fhan with step period
 * times gain; out advances using the old diff.
 */
package com.telnevia.lib.gimbal.entity

/**
 * 非线性微分滤波器
 * @param params 参数集
 */
class NonLinearTDFilter(params: NonLinearFilterParams) :
    TDFilter<NonLinearFilterParams>(params) {

    override fun filter(input: Float) {
        val diff = fhan(params.out - input, params.diff, params.rate, params.period * params.gain)
        params.out += params.period * params.diff
        params.diff += params.period * diff
    }
}
