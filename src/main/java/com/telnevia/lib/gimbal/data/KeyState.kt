package com.telnevia.lib.gimbal.data

/**
 * 按键和摇杆状态，按键位低电平为按下
 */
data class KeyState(
    var isRecKeyPressed: Boolean = false,
    var isSwitchScreenKeyPressed: Boolean = false,
    var isModeKeyPressed: Boolean = false,
    var isControlKeyPressed: Boolean = false,
    var isKnobKeyPressed: Boolean = false,
    var joystickPitchValue: Int = 0,
    var joystickCourseValue: Int = 0,
    var knobSpeed: Int = 0,
    var joystickAngle: Int = 0,
)
