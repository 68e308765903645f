/*
 * Declares free joystick movement: a reverse-direction flag, a move call that takes a roll flag
 * with course and pitch values, and a reset.
 */
package com.telnevia.lib.gimbal.extensions.joystick

import com.telnevia.lib.gimbal.callback.BoolCallback

/**
 * 摇杆自由移动
 */
interface FreeMoveController {
    /**
     * 读取摇杆反向参数，结果回调是否成功
     */
    fun initialize(callback: BoolCallback)

    fun isReverseEnabled(): Boolean

    fun setReverseEnabled(enabled: Boolean)

    fun move(roll: Boolean, course: Int, pitch: Int)

    fun reset()
}
