/*
 * Collects parameter requests and a callback, then builds a requester chosen by the device's
 * protocol type and runs it as a get or a set. Requests pile up in insertion order, and the
 * requester is handed this builder so it can read requestList and requestCallback.
 */
package com.telnevia.lib.gimbal.request.params

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.ParamsRequest
import com.telnevia.lib.gimbal.request.ParamsRequester
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class GeneralParamsRequestBuilder(device: GimbalDevice?) : BaseParamsRequesterBuilder(device), GeneralParamsRequesterBuilder {
    private var callback: GeneralParamsRequesterBuilder.Callback? = null
    private val requests = ArrayList<ParamsRequest>()

    val requestList get() = requests
    val requestCallback get() = callback

    /**
     * Duplicates are kept and the list is never cleared, so every request added so far goes to
     * each requester built afterwards.
     */
    override fun addRequest(request: ParamsRequest) {
        requests.add(request)
    }

    /**
     * A null device or null properties gives a null protocol type, which falls to the else branch
     * and so to GimbalParamRequester; each call constructs a new requester.
     */
    override fun build(): ParamsRequester {
        // Protocol types 1 and 0 share one requester, every other type uses the gimbal requester
        return when (device?.properties?.protocolType) {
            1, 0 -> ProtocolParamRequester(Gimbal.instance.context, device, this)
            else -> GimbalParamRequester(Gimbal.instance.context, device, this)
        }
    }

    override fun buildAndExecGet() {
        build().execGet()
    }

    override fun buildAndExecSet() {
        build().execSet()
    }

    override fun getCallback(): GeneralParamsRequesterBuilder.Callback? = callback

    override fun setCallback(callback: GeneralParamsRequesterBuilder.Callback) {
        this.callback = callback
    }

    override fun setResendWhenTimeout(resendWhenTimeout: Boolean) {
        updateResendWhenTimeout(resendWhenTimeout)
    }
}
