package com.telnevia.lib.gimbal.data

/**
 * 电机力矩
 */
data class MotorStrength(val course: Int, val pitch: Int, val roll: Int)
