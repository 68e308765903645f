/*
 * Maps the course and pitch follow dead zone and speed onto user parameters 18, 19, 14 and 15. The
 * transfer is delegated to the params requester set up by UserParamRequester.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.transport.GimbalDevice

class FollowSettingRequester(device: GimbalDevice) :
    UserParamRequester<FollowSetting, FollowSetting>(device) {

    override fun getParamNames(): List<String> {
        return listOf(
            Cache.getUserParamCacheName(18),
            Cache.getUserParamCacheName(19),
            Cache.getUserParamCacheName(14),
            Cache.getUserParamCacheName(15)
        )
    }

    /**
     * Each field goes to its own parameter: courseDead to 18, courseSpeed to 19, pitchDead to 14
     * and pitchSpeed to 15.
     */
    override fun set(data: FollowSetting, callback: OnSetCallback?) {
        val newData = HashMap<String, Any>()
        newData[Cache.getUserParamCacheName(18)] = data.courseDead
        newData[Cache.getUserParamCacheName(19)] = data.courseSpeed
        newData[Cache.getUserParamCacheName(14)] = data.pitchDead
        newData[Cache.getUserParamCacheName(15)] = data.pitchSpeed
        requester.set(newData, callback)
    }

    override fun createParams(): FollowSetting {
        val params = Gimbal.instance.getRealCache(device)
        // Arguments are positional, in the same order as set maps them. Every value is asserted
        // non-null, so this must only be called with a full cache.
        return FollowSetting(
            params.getUserParam(18)!!,
            params.getUserParam(19)!!,
            params.getUserParam(14)!!,
            params.getUserParam(15)!!
        );
    }
}
