/*
 * Takes one system parameter request through setRequest; buildAndExecute then sends it.
 */
package com.telnevia.lib.gimbal.request;

/**
 * 系统参数请求器构建器，一次一个请求
 */
public interface SysParamsRequesterBuilder extends ParamsRequesterBuilder {
    void setRequest(SysParamsRequest request);

    void buildAndExecute();
}
