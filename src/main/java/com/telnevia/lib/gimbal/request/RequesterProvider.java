/*
 * Hands out the general and system parameter builders and the push requester for one device, whose
 * getter may return null.
 */
package com.telnevia.lib.gimbal.request;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.transport.GimbalDevice;

/**
 * 某个设备的请求器集合
 */
public interface RequesterProvider {
    @Nullable
    GimbalDevice getDevice();

    GeneralParamsRequesterBuilder getGeneralRequestBuilder();

    PushRequester getPushRequester();

    SysParamsRequesterBuilder getSysParamRequestBuilder();
}
