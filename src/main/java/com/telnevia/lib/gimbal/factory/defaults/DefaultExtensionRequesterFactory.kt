/*
 * Creates one requester for each kind of gimbal setting or data, such as motor strength, follow,
 * joystick, shooting scene, firmware version and named parameters. Each is constructed fresh
 * around the given device, with no caching or shared state in the factory. For most requesters
 * both type arguments of ExtensionRequester are the same type. Custom motor strength and firmware
 * version are the exceptions, so callers of those two handle different types on each side.
 */
package com.telnevia.lib.gimbal.factory.defaults

import android.util.SparseArray

import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.data.MotorStrength
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.impl.CustomMotorStrengthRequester
import com.telnevia.lib.gimbal.extensions.request.impl.FirmwareVersionRequester
import com.telnevia.lib.gimbal.extensions.request.impl.FollowSettingRequester
import com.telnevia.lib.gimbal.extensions.request.impl.JoystickSettingRequester
import com.telnevia.lib.gimbal.extensions.request.impl.MotorStrengthRequester
import com.telnevia.lib.gimbal.extensions.request.impl.ParamsRequester
import com.telnevia.lib.gimbal.extensions.request.impl.ShootingSceneRequester
import com.telnevia.lib.gimbal.factory.ExtensionRequesterFactory
import com.telnevia.lib.gimbal.transport.GimbalDevice

class DefaultExtensionRequesterFactory : ExtensionRequesterFactory {

	/**
	 * The first type argument is a SparseArray of CustomMotorStrength while the second is a single
	 * CustomMotorStrength, unlike the setting requesters below whose two type arguments match.
	 */
	override fun getCustomMotorStrengthRequester(device: GimbalDevice): ExtensionRequester<SparseArray<CustomMotorStrength>, CustomMotorStrength> {
		return CustomMotorStrengthRequester(device)
	}

	/**
	 * The requested Firmware.Type is handed to the requester unchanged along with the device; its
	 * type arguments pair a FirmwareVersion with an Int.
	 */
	override fun getFirmwareVersionRequester(device: GimbalDevice, type: Firmware.Type): ExtensionRequester<FirmwareVersion, Int> {
		return FirmwareVersionRequester(device, type)
	}

	override fun getFollowSettingRequester(device: GimbalDevice): ExtensionRequester<FollowSetting, FollowSetting> {
		return FollowSettingRequester(device)
	}

	override fun getJoystickSettingRequester(device: GimbalDevice): ExtensionRequester<JoystickSetting, JoystickSetting> {
		return JoystickSettingRequester(device)
	}

	override fun getMotorStrengthRequester(device: GimbalDevice): ExtensionRequester<MotorStrength, MotorStrength> {
		return MotorStrengthRequester(device)
	}

	/**
	 * cacheNames is passed straight to ParamsRequester; both type arguments are a map from String
	 * to Any.
	 */
	override fun getParamsRequester(device: GimbalDevice, cacheNames: List<String>): ExtensionRequester<Map<String, Any>, Map<String, Any>> {
		return ParamsRequester(device, cacheNames)
	}

	override fun getShootingSceneRequester(device: GimbalDevice): ExtensionRequester<ShootingScene, ShootingScene> {
		return ShootingSceneRequester(device)
	}
}
