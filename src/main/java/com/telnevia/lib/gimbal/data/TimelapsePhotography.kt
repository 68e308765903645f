package com.telnevia.lib.gimbal.data

/**
 * 延时摄影的平移和俯仰两轴数值
 */
data class TimelapsePhotography(val courseValue: Int, val pitchValue: Int)
