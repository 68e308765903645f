/*
 * Stores the delivery settings shared by parameter requests: tag, target address, resend flag,
 * repeat count and priority. Values are written through the ParamsRequesterBuilder setters, while
 * the public getters keep direct writes inside the class.
 */
package com.telnevia.lib.gimbal.request.params

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.ParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal abstract class BaseParamsRequesterBuilder(
    protected val device: GimbalDevice?
) : ParamsRequesterBuilder {
    var tag: String? = null
        private set
    var resendWhenTimeout: Boolean = true
        private set
    /**
     * Defaults to -1 and is read only through getPriority, not as a property. destAddress likewise
     * starts at -1 until setDestAddress runs.
     */
    private var priority: Int = -1
    var noResponseCmdSendTimes: Int = Gimbal.instance.config.defaultNoResponseCmdSendTimes
        private set
    var destAddress: Int = -1
        private set

    override fun setTag(tag: String) {
        this.tag = tag
    }

    /**
     * 更新是否需要重发的标记
     * @param resendWhenTimeout 超时后是否重发命令
     */
    fun updateResendWhenTimeout(resendWhenTimeout: Boolean) {
        // Writes the same field as setResendWhenTimeout, so whichever of the two runs last wins.
        this.resendWhenTimeout = resendWhenTimeout
    }

    /**
     * 设置发送给哪个云台
     * @param destAddress 目标设备地址
     */
    override fun setDestAddress(destAddress: Int) {
        this.destAddress = destAddress
    }

    /**
     * 设置超时后是否重发
     */
    override fun setResendWhenTimeout(resend: Boolean) {
        this.resendWhenTimeout = resend
    }

    /**
     * 设置不响应指令的发送次数
     */
    override fun setNoResponseCmdSendTimes(times: Int) {
        this.noResponseCmdSendTimes = times
    }

    /**
     * 设置请求的优先级
     */
    override fun getPriority(): Int = priority

    override fun setPriority(priority: Int) {
        this.priority = priority
    }
}
