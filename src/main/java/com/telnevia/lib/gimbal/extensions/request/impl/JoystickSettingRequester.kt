/*
 * Maps the course and pitch joystick reverse and speed settings onto user parameters 11, 10, 13
 * and 12. The transfer is delegated to the params requester set up by UserParamRequester.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.transport.GimbalDevice

class JoystickSettingRequester(device: GimbalDevice) :
    UserParamRequester<JoystickSetting, JoystickSetting>(device) {

    /**
     * Names are listed as 11, 10, 13, 12, while set and createParams handle them in the order 11,
     * 13, 10, 12.
     */
    override fun getParamNames(): List<String> {
        return listOf(
            Cache.getUserParamCacheName(11),
            Cache.getUserParamCacheName(10),
            Cache.getUserParamCacheName(13),
            Cache.getUserParamCacheName(12)
        )
    }

    /**
     * Each field goes to its own parameter: courseReverse to 11, courseSpeed to 13, pitchReverse
     * to 10 and pitchSpeed to 12.
     */
    override fun set(data: JoystickSetting, callback: OnSetCallback?) {
        val newData = HashMap<String, Any>()
        newData[Cache.getUserParamCacheName(11)] = data.courseReverse
        newData[Cache.getUserParamCacheName(13)] = data.courseSpeed
        newData[Cache.getUserParamCacheName(10)] = data.pitchReverse
        newData[Cache.getUserParamCacheName(12)] = data.pitchSpeed
        requester.set(newData, callback)
    }

    override fun createParams(): JoystickSetting {
        val params = Gimbal.instance.getRealCache(device)
        // Reads courseReverse, courseSpeed, pitchReverse and pitchSpeed from 11, 13, 10 and 12,
        // matching set. A missing value throws.
        return JoystickSetting(
            params.getUserParam(11)!!,
            params.getUserParam(13)!!,
            params.getUserParam(10)!!,
            params.getUserParam(12)!!
        )
    }
}
