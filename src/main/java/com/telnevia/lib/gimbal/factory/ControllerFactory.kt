/*
 * Creates the three joystick movement controllers, each built for the GimbalDevice passed in.
 */
package com.telnevia.lib.gimbal.factory

import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.lib.gimbal.extensions.joystick.FreeMoveController
import com.telnevia.lib.gimbal.extensions.joystick.SingleTimeMoveController
import com.telnevia.lib.gimbal.transport.GimbalDevice

interface ControllerFactory {
    fun getAutoMoveController(device: GimbalDevice): AutoMoveController

    fun getFreeMoveController(device: GimbalDevice): FreeMoveController

    fun getSingleTimeMoveController(device: GimbalDevice): SingleTimeMoveController
}
