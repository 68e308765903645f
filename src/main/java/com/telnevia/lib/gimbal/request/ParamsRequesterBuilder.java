/*
 * Settings shared by the general and system parameter builders: tag, destination address, timeout
 * resend, send count and priority.
 */
package com.telnevia.lib.gimbal.request;

/**
 * 参数请求器构建器的共同设置
 */
public interface ParamsRequesterBuilder {
    void setTag(String tag);

    void setDestAddress(int destAddress);

    void setResendWhenTimeout(boolean resend);

    /**
     * 不响应指令的发送次数
     */
    void setNoResponseCmdSendTimes(int times);

    int getPriority();

    void setPriority(int priority);
}
