package com.telnevia.lib.gimbal.entity

/**
 * 非线性微分滤波器参数，gain为滤波步长的倍数
 */
class NonLinearFilterParams(rate: Float, period: Float, var gain: Float) : FilterParams(rate, period)
