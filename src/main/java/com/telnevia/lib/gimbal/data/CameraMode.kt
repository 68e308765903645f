package com.telnevia.lib.gimbal.data

/**
 * 相机模式
 * @param model 相机型号
 * @param mode 模式
 * @param fwType 手柄固件类型
 */
data class CameraMode @JvmOverloads constructor(val model: Int, val mode: Int, val fwType: Int = 0)
