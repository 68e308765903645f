/*
 * Builds the three joystick-driven move controllers for a gimbal device. Each call constructs a
 * new controller bound to the given device, and only the auto-move choice depends on what the
 * device reports it supports.
 */
package com.telnevia.lib.gimbal.factory.defaults

import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.lib.gimbal.extensions.joystick.FreeMoveController
import com.telnevia.lib.gimbal.extensions.joystick.SingleTimeMoveController
import com.telnevia.lib.gimbal.extensions.joystick.impl.AutoMoveControllerImpl
import com.telnevia.lib.gimbal.extensions.joystick.impl.AutoMoveControllerImpl2
import com.telnevia.lib.gimbal.extensions.joystick.impl.FreeMoveControllerImpl
import com.telnevia.lib.gimbal.extensions.joystick.impl.SingleTimeMoveControllerImpl
import com.telnevia.lib.gimbal.factory.ControllerFactory
import com.telnevia.lib.gimbal.transport.GimbalDevice

class DefaultControllerFactory : ControllerFactory {
	override fun getAutoMoveController(device: GimbalDevice): AutoMoveController {
		// Devices that report support for rotating by a specified angle get
		// AutoMoveControllerImpl2; every other device falls back to AutoMoveControllerImpl.
		return if (device.isPropertySupported(device.properties.rotateSpecifiedAngleProperty)) {
			AutoMoveControllerImpl2(device)
		} else {
			AutoMoveControllerImpl(device)
		}
	}

	override fun getFreeMoveController(device: GimbalDevice): FreeMoveController {
		return FreeMoveControllerImpl(device)
	}

	override fun getSingleTimeMoveController(device: GimbalDevice): SingleTimeMoveController {
		return SingleTimeMoveControllerImpl(device)
	}
}
