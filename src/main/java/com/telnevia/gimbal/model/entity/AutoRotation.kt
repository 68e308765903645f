package com.telnevia.gimbal.model.entity

/**
 * Only course is required; Java callers may omit the rest, which default to 0.
 */
data class AutoRotation @JvmOverloads constructor(
    // 自动旋转-机头水平转角
    var course: Int,
    // 自动旋转-水平云台俯仰角
    var pitch: Int = 0,
    // 自动旋转-照片间隔
    var photoInterval: Int = 0,
    // 自动旋转-照片曝光度
    var photoExp: Int = 0,
)
