/*
 * Numbers the user-adjustable parameters with a second ID space: 7 to 23 cover axis motor
 * strength, joystick reverse and speed, follow dead area and speed, timelapse speed, horizontal
 * fine tuning and timed photo, and 35 to 40 cover photo wait and key functions. Each of the 23
 * names also exists in RequestId with a different number. The two spaces also overlap in value: 7
 * here is PITCH_MOTOR_STRENGTH, but RequestId 7 is JOYSTICK_COURSE_SPEED.
 */
package com.telnevia.lib.gimbal.protocol;

/**
 * The mode-key slots run double 37, triple 38 and quadruple 39, then single 40. The single click
 * is numbered after the quadruple rather than before the double.
 */
public interface UserParamId {
    /**
     * 俯仰轴电机力矩参数ID
     */
    int PITCH_MOTOR_STRENGTH = 7;

    /**
     * 横滚轴电机力矩强度参数ID
     */
    int ROLL_MOTOR_STRENGTH = 8;

    /**
     * 平移轴电机力矩强度参数ID
     */
    int COURSE_MOTOR_STRENGTH = 9;

    /**
     * 摇杆俯仰是否反向
     */
    int JOYSTICK_PITCH_IF_REVERSE = 10;

    /**
     * 摇杆平移是否反向
     */
    int JOYSTICK_COURSE_IF_REVERSE = 11;

    /**
     * 摇杆俯仰速度
     */
    int JOYSTICK_PITCH_SPEED = 12;

    /**
     * 摇杆平移速度
     */
    int JOYSTICK_COURSE_SPEED = 13;

    /**
     * 俯仰轴跟随死区
     */
    int PITCH_FOLLOW_DEAD_AREA = 14;

    /**
     * 俯仰轴跟随速度
     */
    int PITCH_FOLLOW_SPEED = 15;

    /**
     * 横滚轴跟随死区
     */
    int ROLL_FOLLOW_DEAD_AREA = 16;

    /**
     * 横滚轴跟随速度
     */
    int ROLL_FOLLOW_SPEED = 17;

    /**
     * 平移轴跟随死区
     */
    int COURSE_FOLLOW_DEAD_AREA = 18;

    /**
     * 平移轴跟随速度
     */
    int COURSE_FOLLOW_SPEED = 19;

    /**
     * 俯仰轴延时摄影速度
     */
    int PITCH_TIMELAPSE_PHOTOGRAPHY_SPEED = 20;

    /**
     * 平移轴延时摄影速度
     */
    int COURSE_TIMELAPSE_PHOTOGRAPHY_SPEED = 21;

    /**
     * 水平微调
     */
    int HORIZONTAL_FINE_TUNING = 22;

    /**
     * 定时拍照
     */
    int TIMING_TAKE_PHOTO = 23;

    /**
     * 拍照等待时长
     */
    int TAKE_PHOTO_WAIT_DURATION = 35;

    /**
     * 触发按键功能
     */
    int TRIGGER_KEY_FUNCTION = 36;

    /**
     * 模式键双击功能
     */
    int MODE_KEY_DOUBLE_CLICK_FUNCTION = 37;

    /**
     * 模式键三击功能
     */
    int MODE_KEY_TRIPLE_CLICK_FUNCTION = 38;

    /**
     * 模式键四击功能
     */
    int MODE_KEY_QUADRUPLE_CLICK_FUNCTION = 39;

    /**
     * 模式键单击功能
     */
    int MODE_KEY_SINGLE_CLICK_FUNCTION = 40;
}
