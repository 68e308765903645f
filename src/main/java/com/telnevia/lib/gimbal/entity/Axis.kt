/*
 * Declares the gimbal axes; declaration order differs from value order, so use value, not ordinal.
 */
package com.telnevia.lib.gimbal.entity

/**
 * 云台轴，value与系统参数的目标地址一致：平移0，横滚1，俯仰2
 */
enum class Axis(val value: Int) {
    COURSE(0),
    PITCH(2),
    ROLL(1),
}
