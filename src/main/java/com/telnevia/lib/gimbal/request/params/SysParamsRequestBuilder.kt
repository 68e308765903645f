/*
 * Holds at most one system parameter request and runs it through a requester picked by protocol
 * type. Setting a new request replaces the old one.
 */
package com.telnevia.lib.gimbal.request.params

import com.telnevia.lib.gimbal.request.SysParamsRequest
import com.telnevia.lib.gimbal.request.SysParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class SysParamsRequestBuilder(device: GimbalDevice?) : BaseParamsRequesterBuilder(device), SysParamsRequesterBuilder {
    private var sysRequest: SysParamsRequest? = null
    val request get() = sysRequest

    fun updateRequest(request: SysParamsRequest?) {
        sysRequest = request
    }

    /**
     * A requester is built even when no request is set, but nothing is executed in that case. The
     * request's isSet flag chooses execSet or execGet.
     */
    override fun buildAndExecute() {
        val requester = when (device?.properties?.protocolType) {
            1, 0 -> SysParamsSetRequester(device, this)
            else -> SysParamsRequester(device, this)
        }
        sysRequest?.let {
            if (it.isSet) {
                requester.execSet()
            } else {
                requester.execGet()
            }
        }
    }

    override fun setRequest(request: SysParamsRequest) {
        sysRequest = request
    }
}
