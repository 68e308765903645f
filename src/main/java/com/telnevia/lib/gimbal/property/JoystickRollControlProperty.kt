/*
 * Roll joystick property whose keepSendingTimes starts at zero.
 */
package com.telnevia.lib.gimbal.property

class JoystickRollControlProperty : Property() {
    /**
     * 停止输入后，归零指令中仍保持横滚标志的次数
     */
    var keepSendingTimes = 0
}
