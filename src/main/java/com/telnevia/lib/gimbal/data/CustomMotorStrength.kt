package com.telnevia.lib.gimbal.data

/**
 * 自定义电机力矩，index为档位
 */
data class CustomMotorStrength(val index: Int, val course: Int, val pitch: Int, val roll: Int)
