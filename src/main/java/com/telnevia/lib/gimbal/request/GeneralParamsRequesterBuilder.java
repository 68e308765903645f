/*
 * Accumulates parameter requests through addRequest. It then either builds a ParamsRequester, or
 * builds and executes the batch as gets or as sets in a single call. getCallback is marked
 * nullable, so callers reading it back must check for null.
 */
package com.telnevia.lib.gimbal.request;

import androidx.annotation.Nullable;

import com.telnevia.lib.gimbal.event.ResponseEvent;

import java.util.List;

/**
 * 常规参数请求器构建器，可批量添加请求，全部响应后回调
 */
public interface GeneralParamsRequesterBuilder extends ParamsRequesterBuilder {
    void addRequest(ParamsRequest request);

    ParamsRequester build();

    void buildAndExecGet();

    void buildAndExecSet();

    @Nullable
    Callback getCallback();

    void setCallback(Callback callback);

    interface Callback {
        /**
         * 全部请求成功
         */
        void onSuccess(List<ResponseEvent> responses);

        /**
         * 有请求失败或超时，responses为已收到的响应
         */
        void onFail(@Nullable List<ResponseEvent> responses);
    }
}
