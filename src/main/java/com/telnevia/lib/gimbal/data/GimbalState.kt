package com.telnevia.lib.gimbal.data

/**
 * 云台状态，角度单位为度
 * @param followMode 跟随模式，-1表示未知
 * @param batLevel 电量，-1表示无
 */
data class GimbalState @JvmOverloads constructor(
    val followMode: Int,
    val courseAngle: Float,
    val pitchAngle: Float,
    val rollAngle: Float,
    val batLevel: Int,
    val timelapsePhotographyState: Int = 0,
)
