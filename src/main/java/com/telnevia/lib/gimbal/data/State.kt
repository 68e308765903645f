/*
 * @Volatile makes a write on one thread visible to readers on other threads.
 */
package com.telnevia.lib.gimbal.data

/**
 * 设备的持续性动作状态
 */
class State {
    @Volatile
    var isContinuousShooting = false

    @Volatile
    var isJoystickPushing = false
}
