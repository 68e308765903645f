/*
 * Reads and writes four user parameters of one device as a single AutoRotation value. A params
 * requester is built once for the constructor's device with four cache keys. getParams turns the
 * requester's map reply into an AutoRotation, and setParams turns an AutoRotation back into a map.
 * Both hand the actual transfer and any refresh to that requester and report through optional
 * callbacks.
 */
package com.telnevia.gimbal.model.autorotation

import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.gimbal.contract.advancesettings.AutoRotationAkContract
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class AutoRotationAkModel(device: BleDevice) :
        AutoRotationAkContract.Model, TagProvider {
    /**
     * Bound to the constructor's device for the model's lifetime. A new field needs its key added
     * to this list as well as in getParams and setParams.
     */
    private val requester: ExtensionRequester<Map<String, Any>, Map<String, Any>> =
            Gimbal.instance.extensionRequesterFactory.getParamsRequester(
                    device,
                    listOf(
                            Cache.getUserParamCacheName(21),
                            Cache.getUserParamCacheName(20),
                            Cache.getUserParamCacheName(23),
                            Cache.getUserParamCacheName(35)
                    )
            )

    override fun getParams(refresh: Boolean, callback: OnGetCallback<AutoRotation>?) {
        requester.get(refresh, object : OnGetCallback<Map<String, Any>> {
            override fun onSuccess(params: Map<String, Any>) {
                // A key that is absent or holds a non-Int value becomes 0, so a partial reply
                // still gives a full AutoRotation instead of a failure.
                val courseAlt =
                        (params[Cache.getUserParamCacheName(21)] as? Int)
                                ?: 0
                val pitchAlt =
                        (params[Cache.getUserParamCacheName(20)] as? Int)
                                ?: 0
                val photoIntervalAlt =
                        (params[Cache.getUserParamCacheName(23)] as? Int)
                                ?: 0
                val photoExpAlt =
                        (params[Cache.getUserParamCacheName(35)] as? Int)
                                ?: 0
                callback?.onSuccess(
                        AutoRotation(
                                courseAlt, pitchAlt, photoIntervalAlt, photoExpAlt
                        )
                )
            }

            // Failures are logged under this class's tag before being passed on; with a null
            // callback the log is the only trace.
            override fun onFail(msg: String) {
                Logger.e(logTag(), msg)
                callback?.onFail(msg)
            }
        })
    }

    /**
     * All four keys are always written together, so the caller must supply current values for
     * fields it does not mean to change.
     */
    override fun setParams(params: AutoRotation, callback: OnSetCallback?) {
        val map = HashMap<String, Any>()
        map[Cache.getUserParamCacheName(21)] = params.courseAlt
        map[Cache.getUserParamCacheName(20)] = params.pitchAlt
        map[Cache.getUserParamCacheName(23)] = params.photoIntervalAlt
        map[Cache.getUserParamCacheName(35)] = params.photoExpAlt
        requester.set(map, callback)
    }

    override fun destory() {

    }
}
