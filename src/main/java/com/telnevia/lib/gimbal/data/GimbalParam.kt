package com.telnevia.lib.gimbal.data

/**
 * 系统参数的ID和值
 */
data class GimbalParam(val paramId: Int, val value: Int)
