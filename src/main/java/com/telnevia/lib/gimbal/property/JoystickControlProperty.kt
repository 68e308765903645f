/*
 * Joystick timing and pitch-direction settings; both millisecond values default to zero.
 */
package com.telnevia.lib.gimbal.property

class JoystickControlProperty : Property() {
    /**
     * 俯仰方向是否与VB2相同，相同时俯仰值取反发送
     */
    var isPitchSameAsVb2 = false

    /**
     * 停止输入后持续发送归零指令的时长，毫秒
     */
    var keepZeroSendingDuration = 0L

    /**
     * 指令发送间隔，毫秒
     */
    var transmitFrequency = 0L
}
