package com.telnevia.lib.gimbal.data

/**
 * 摇杆设置：是否反向和速度
 */
data class JoystickSetting(val courseReverse: Int, val courseSpeed: Int, val pitchReverse: Int, val pitchSpeed: Int)
