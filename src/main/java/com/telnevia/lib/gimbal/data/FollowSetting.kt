package com.telnevia.lib.gimbal.data

/**
 * 跟随设置：死区和跟随速度
 */
data class FollowSetting(val courseDead: Int, val courseSpeed: Int, val pitchDead: Int, val pitchSpeed: Int)
