package com.telnevia.lib.gimbal.data

import com.telnevia.lib.gimbal.entity.Axis

/**
 * 需转到的目标角度
 * @param needWait 到达后是否等待调用next()才继续
 * @param isDefault 是否为默认点，到达默认点时回调onStart而不是onArrive
 */
class TargetAngle @JvmOverloads constructor(
    val axis: Axis,
    val angle: Int,
    val needWait: Boolean = false,
    val isDefault: Boolean = false,
)
