/*
 * Holds the device and builder shared by every parameter requester and offers helpers for
 * reporting failures and encoding values. Each notify helper funnels into notifyResult. That
 * method wraps the outcome in a ResponseEvent and dispatches it through Gimbal's internal
 * observable; with no device, nothing is dispatched.
 */
package com.telnevia.lib.gimbal.request.params

import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.ParamsRequester
import com.telnevia.lib.gimbal.request.ParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

// 基础的参数请求器
internal abstract class BaseParamsRequester(
    protected val device: GimbalDevice?,
    protected val builder: ParamsRequesterBuilder
) : ParamsRequester {

    private fun notifyResult(tag: String?, requestId: Int, success: Boolean, message: String) {
        if (device != null) {
            // 结果：1-成功，2-失败
            val event = ResponseEvent(device, tag, requestId, if (success) 1 else 2, false)
            event.description = message
            Gimbal.instance.internalObservable.dispatchResponse(event)
        }
    }

    /**
     * 将参数ID映射为请求ID
     * @param paramId 参数ID
     * @return 请求ID，无对应时返回-1
     */
    protected fun mapRequestId(paramId: Int): Int {
        // A fixed lookup, not arithmetic, and the ids are not in order: 0x0C gives 16 while 0x0A
        // gives 18. Any id not listed, such as 0x10, gives -1.
        return when (paramId) {
            0x01 -> 7
            0x02 -> 8
            0x03 -> 9
            0x04 -> 10
            0x05 -> 11
            0x06 -> 12
            0x07 -> 13
            0x08 -> 14
            0x09 -> 15
            0x0A -> 18
            0x0B -> 19
            0x0C -> 16
            0x0D -> 17
            0x0E -> 20
            0x0F -> 21
            0x1B -> 23
            0x34 -> 22
            0x35 -> 35
            0x51 -> 36
            0x60 -> 37
            0x61 -> 38
            0x62 -> 39
            0x65 -> 40
            else -> -1
        }
    }

    /**
     * 通知蓝牙未连接事件
     * @param tag 消息标记，可为null
     * @param requestId 请求id
     */
    protected fun notifyNotConnected(tag: String?, requestId: Int, failWhenNoResponse: Boolean) {
        notifyResult(tag, requestId, failWhenNoResponse, "蓝牙连接不存在")
    }

    /**
     * 将数字转成2字节的byte数组
     * @param number 数字值
     */
    protected fun toBytes(number: Number): ByteArray {
        // Widens to Long first so any Number subtype can be passed. The output length is fixed at
        // 2 bytes.
        return MathUtils.numberToBytes(false, number.toLong(), 2)
    }

    /**
     * 通知参数格式错误事件
     * @param tag 消息标记，可为null
     * @param requestId 请求id
     */
    protected fun notifyParamFormatError(tag: String?, requestId: Int, failWhenNoResponse: Boolean) {
        notifyResult(tag, requestId, failWhenNoResponse, "参数格式错误")
    }

    /**
     * 通知不支持的参数请求事件
     * @param tag 消息标记，可为null
     * @param requestId 请求id
     */
    protected fun notifyUnsupportedRequest(tag: String?, requestId: Int, failWhenNoResponse: Boolean) {
        notifyResult(tag, requestId, failWhenNoResponse, "不支持的请求")
    }

}
