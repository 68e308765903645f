/*
 * Creates typed extension requesters for a device, each pairing a get result type with a set
 * argument type. Most of them read and write the same type. The custom motor strength requester
 * reads a SparseArray of entries but writes a single entry. The firmware version requester reads a
 * FirmwareVersion but is set with an Int. The params requester works on maps keyed by cache name
 * in both directions.
 */
package com.telnevia.lib.gimbal.factory

import android.util.SparseArray
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.data.MotorStrength
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.transport.GimbalDevice

interface ExtensionRequesterFactory {
    fun getCustomMotorStrengthRequester(device: GimbalDevice): ExtensionRequester<SparseArray<CustomMotorStrength>, CustomMotorStrength>

    fun getFirmwareVersionRequester(device: GimbalDevice, type: Firmware.Type): ExtensionRequester<FirmwareVersion, Int>

    fun getFollowSettingRequester(device: GimbalDevice): ExtensionRequester<FollowSetting, FollowSetting>

    fun getJoystickSettingRequester(device: GimbalDevice): ExtensionRequester<JoystickSetting, JoystickSetting>

    fun getMotorStrengthRequester(device: GimbalDevice): ExtensionRequester<MotorStrength, MotorStrength>

    /**
     * @param cacheNames 缓存字段名，用户参数用[com.telnevia.lib.gimbal.entity.Cache.getUserParamCacheName]
     */
    fun getParamsRequester(device: GimbalDevice, cacheNames: List<String>): ExtensionRequester<Map<String, Any>, Map<String, Any>>

    fun getShootingSceneRequester(device: GimbalDevice): ExtensionRequester<ShootingScene, ShootingScene>
}
