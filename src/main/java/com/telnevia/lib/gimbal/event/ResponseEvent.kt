/*
 * Carries one reply or push from a gimbal device to observers, together with extras only this
 * module can set: raw bytes, an error, a sub ID and a description. setRaw and setSubId return the
 * same instance so they can be chained after construction.
 */
package com.telnevia.lib.gimbal.event

import androidx.annotation.Keep

import com.telnevia.lib.gimbal.transport.GimbalDevice

@Keep
class ResponseEvent @JvmOverloads constructor(
    /**
     * 云台对象
     */
    val device: GimbalDevice,
    /**
     * 请求Tag
     */
    val tag: String?,
    /**
     * 请求ID
     */
    val requestId: Int,
    /**
     * 响应类型
     */
    val respType: Int,
    /**
     * 数据响应结果，推送类型始终为true
     */
    result: Boolean,
    /**
     * 响应给应用程序的结果
     */
    data: Any? = null,
) {
    /**
     * 事件发生的原始数据
     */
    var raw: ByteArray? = null
        internal set

    /**
     * 异常错误
     */
    var error: Throwable? = null
        internal set
    /**
     * Both secondary constructors leave tag null and pass result false, so result ends up true
     * only for RESP_TYPE_PUSH.
     */
    constructor(
        device: GimbalDevice,
        reqRespId: Int, // 响应ID
        respType: Int
    ) : this(device, null, reqRespId, respType, false, null)

    constructor(
        device: GimbalDevice,
        reqRespId: Int, // 响应ID
        respType: Int,
        data: Any
    ) : this(device, null, reqRespId, respType, false, data)

    internal fun setRaw(raw: ByteArray?): ResponseEvent {
        this.raw = raw
        return this
    }

    /**
     * 子ID，用于区分同一个主ID下的不同子事件
     */
    var subId = Int.MIN_VALUE
        /**
         * Stays Int.MIN_VALUE until setSubId is called.
         */
        internal set

    /**
     * 描述信息
     */
    var description: String = ""
        internal set

    /**
     * 数据响应结果
     */
    var result: Boolean = respType == RESP_TYPE_PUSH || result
        /**
         * result is forced true for pushes: respType 0 with result false still gives true, while
         * for other types it is the passed flag.
         */
        internal set

    /**
     * 响应给应用程序的结果，数值统一转为Int
     */
    var data: Any? = if (data is Number) {
        // Every Number is narrowed to Int: 2.7 becomes 2, and a Long outside the Int range keeps
        // only its low 32 bits.
        data.toInt()
    } else {
        data
    }
        internal set

    internal fun setSubId(id: Int): ResponseEvent {
        this.subId = id
        return this
    }

    companion object {
        /**
         * 推送
         */
        const val RESP_TYPE_PUSH = 0
        /**
         * SET and GET are not pushes, so their result comes from the constructor flag.
         */
        const val RESP_TYPE_SET = 1
        const val RESP_TYPE_GET = 2
    }
}
