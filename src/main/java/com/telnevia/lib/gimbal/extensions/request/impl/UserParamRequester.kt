/*
 * Routes get for named user parameters through a ParamsRequester instead of the builder flow of
 * the base class. Subclasses name the parameters and turn the cached values into their own types.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

abstract class UserParamRequester<GD, SD>(device: GimbalDevice) :
    BaseExtensionRequester<GD, SD>(device) {

    /**
     * Built during construction, so getParamNames runs before subclass properties are initialized.
     * It may only use base state such as context.
     */
    protected val requester = ParamsRequester(device, getParamNames())

    /**
     * Left empty because the get below bypasses the builder, and every subclass shown here
     * overrides set.
     */
    override fun addGetRequests(builder: GeneralParamsRequesterBuilder) {

    }

    override fun addSetRequests(builder: GeneralParamsRequesterBuilder, data: SD) {

    }

    abstract fun getParamNames(): List<String>

    override fun get(refresh: Boolean, callback: OnGetCallback<GD>?) {
        requester.get(refresh, object : OnGetCallback<Map<String, Any?>> {
            override fun onSuccess(data: Map<String, Any?>) {
                // The returned map is ignored, and the result is built by the subclass's
                // createParams.
                callback?.onSuccess(createParams())
            }

            override fun onFail(msg: String) {
                callback?.onFail(msg)
            }
        })
    }

    override fun hasCache(): Boolean {
        return requester.hasCache()
    }
}
