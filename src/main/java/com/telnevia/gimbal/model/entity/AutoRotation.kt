package com.telnevia.gimbal.model.entity

/**
 * Only courseAlt is required; Java callers may omit the rest, which default to 0.
 */
data class AutoRotation @JvmOverloads constructor(
    // 自动旋转-机头水平转角
    var courseAlt: Int,
    // 自动旋转-水平云台俯仰角
    var pitchAlt: Int = 0,
    // 自动旋转-照片间隔
    var photoIntervalAlt: Int = 0,
    // 自动旋转-照片曝光度
    var photoExpAlt: Int = 0,
)
