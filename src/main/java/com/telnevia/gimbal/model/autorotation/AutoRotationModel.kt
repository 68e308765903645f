/*
 * Reads and writes auto-rotation user parameters as an AutoRotation, and the set of parameters
 * fetched depends on the device's model name. matchDeviceRotation sorts model names into three
 * categories. getRequester builds a params requester with the keys for that category and caches
 * it. getParams and setParams go through that cached requester, and values that are missing read
 * as 0.
 */
package com.telnevia.gimbal.model.autorotation

import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.gimbal.contract.advancesettings.AutoRotationContract
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class AutoRotationModel : AutoRotationContract.Model, TagProvider {
    /**
     * Null until the first getRequester call; after that it is the requester used for every call.
     */
    private var requester: ExtensionRequester<Map<String, Any>, Map<String, Any>>? = null
    private val requesterFactory = Gimbal.instance.extensionRequesterFactory

    /**
     * Built only once, so later calls return the cached requester whatever device is passed. Key
     * 21 is always included. Model "a1000" gives category 0 and keys 21, 20 and 23. "G5" gives
     * category 1 and key 21 only. Any other model gives keys 21 and 20.
     */
    private fun getRequester(device: BleDevice): ExtensionRequester<Map<String, Any>, Map<String, Any>> {
        return requester ?: let {
            val params = ArrayList<String>()
            params.add(Cache.getUserParamCacheName(21))
            when (matchDeviceRotation(device)) {
                0 -> {
                    params.add(Cache.getUserParamCacheName(20))
                    params.add(Cache.getUserParamCacheName(23))
                }
                1 -> {
                }
                else -> params.add(Cache.getUserParamCacheName(20))
            }
            requesterFactory.getParamsRequester(device, params).also {
                requester = it
            }
        }
    }

    /**
     * Model names are matched exactly, so any name not listed here, including a different case,
     * falls into category 2.
     */
    override fun matchDeviceRotation(device: BleDevice): Int {
        return when (device.properties.model) {
            "G5", "WG2" -> 1
            "a1000", "a2000" -> 0
            else -> 2
        }
    }

    override fun getParams(device: BleDevice, refresh: Boolean, callback: OnGetCallback<AutoRotation>?) {
        getRequester(device).get(refresh, object : OnGetCallback<Map<String, Any>> {
            override fun onSuccess(params: Map<String, Any>) {
                // A key absent from the reply or not holding an Int reads as 0; for category 1
                // only key 21 is requested.
                val courseAlt = (params[Cache.getUserParamCacheName(21)] as? Int) ?: 0
                val pitchAlt = (params[Cache.getUserParamCacheName(20)] as? Int) ?: 0
                val photoIntervalAlt = (params[Cache.getUserParamCacheName(23)] as? Int) ?: 0
                callback?.onSuccess(AutoRotation(courseAlt, pitchAlt, photoIntervalAlt))
            }

            override fun onFail(msg: String) {
                Logger.e(logTag(), msg)
                callback?.onFail(msg)
            }
        })
    }

    /**
     * The map always carries all three keys, whatever category the device falls in.
     */
    override fun setParams(device: BleDevice, params: AutoRotation, callback: OnSetCallback?) {
        val map = HashMap<String, Any>()
        map[Cache.getUserParamCacheName(21)] = params.courseAlt
        map[Cache.getUserParamCacheName(20)] = params.pitchAlt
        map[Cache.getUserParamCacheName(23)] = params.photoIntervalAlt
        getRequester(device).set(map, callback)
    }

    override fun destory() {

    }
}
