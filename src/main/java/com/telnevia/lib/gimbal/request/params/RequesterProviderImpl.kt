/*
 * Hands out request builders and a push requester bound to one device. Each builder getter returns
 * a fresh builder. The push requester is created once per provider, and its type is picked from
 * the device's protocol type.
 */
package com.telnevia.lib.gimbal.request.params

import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.PushRequester
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.request.SysParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class RequesterProviderImpl(private val device: GimbalDevice?) : RequesterProvider {
    @Volatile
    private var pushRequester: PushRequester? = null

    override fun getDevice(): GimbalDevice? {
        return device
    }

    override fun getGeneralRequestBuilder(): GeneralParamsRequesterBuilder {
        return GeneralParamsRequestBuilder(device)
    }

    override fun getPushRequester(): PushRequester {
        if (pushRequester == null) {
            synchronized(this) {
                if (pushRequester == null) {
                    pushRequester = when (device?.properties?.protocolType) {
                        1, 0 -> CameraModeRequester(device)
                        else -> ControlCommandRequester(device)
                    }
                }
            }
        }
        // Both when branches assign an instance, so the field is non-null once the locked block
        // has run.
        return pushRequester!!
    }

    override fun getSysParamRequestBuilder(): SysParamsRequesterBuilder {
        return SysParamsRequestBuilder(device)
    }
}
