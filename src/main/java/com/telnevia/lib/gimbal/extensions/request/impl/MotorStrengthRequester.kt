/*
 * Maps course, pitch and roll motor strength onto user parameters 9, 7 and 8. The transfer is
 * delegated to the params requester set up by UserParamRequester.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.MotorStrength
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.transport.GimbalDevice

class MotorStrengthRequester(device: GimbalDevice) : UserParamRequester<MotorStrength, MotorStrength>(device) {

    override fun getParamNames(): List<String> {
        return listOf(
            Cache.getUserParamCacheName(7),
            Cache.getUserParamCacheName(9),
            Cache.getUserParamCacheName(8)
        )
    }

    /**
     * The mapping is course to 9, pitch to 7 and roll to 8, which differs from the order in
     * getParamNames.
     */
    override fun set(data: MotorStrength, callback: OnSetCallback?) {
        val newData = HashMap<String, Any>()
        newData[Cache.getUserParamCacheName(9)] = data.course
        newData[Cache.getUserParamCacheName(7)] = data.pitch
        newData[Cache.getUserParamCacheName(8)] = data.roll
        requester.set(newData, callback)
    }

    override fun createParams(): MotorStrength {
        val params = Gimbal.instance.getRealCache(device)
        // Reads the values in the order 9, 7, 8, matching set. Each value is asserted non-null, so
        // a missing parameter throws.
        return MotorStrength(
            params.getUserParam(9)!!,
            params.getUserParam(7)!!,
            params.getUserParam(8)!!
        );
    }
}
