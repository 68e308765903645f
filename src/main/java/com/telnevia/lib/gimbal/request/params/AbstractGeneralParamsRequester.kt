/*
 * Splits a builder's parameter requests into read and write groups, then sends each group through
 * the subclass's sendGetRequest or sendSetRequest hooks. The constructor partitions the list once.
 * execGet and execSet each work on one group. When the builder carries a callback, they first
 * create a ParamsRequester2 sized to that group and store its requestId as the builder tag.
 * Because each send reads builder.tag after that, every request in one batch carries the same tag.
 */
package com.telnevia.lib.gimbal.request.params

import android.content.Context
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.ParamsRequest
import com.telnevia.lib.gimbal.request.ParamsRequester2
import com.telnevia.lib.gimbal.transport.GimbalDevice

// 常规参数请求器
internal abstract class AbstractGeneralParamsRequester(
    protected val context: Context,
    device: GimbalDevice?,
    builder: GeneralParamsRequesterBuilder
) : BaseParamsRequester(device, builder) {
    /**
     * Filled only in init, in the order of builder.requestList. Both lists stay empty when the
     * builder is not a GeneralParamsRequestBuilder, so neither exec method sends anything then.
     */
    private val getRequests = mutableListOf<ParamsRequest>()
    private val setRequests = mutableListOf<ParamsRequest>()

    init {
        if (builder is GeneralParamsRequestBuilder) {
            for (request in builder.requestList) {
                if (request.isSet) {
                    setRequests.add(request)
                } else {
                    getRequests.add(request)
                }
            }
        }
    }

    protected abstract fun sendGetRequest(
        tag: String?,
        requestId: Int,
        destAddress: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        noResponseCmdSendTimes: Int
    )

    protected abstract fun sendSetRequest(
        tag: String?,
        requestId: Int,
        destAddress: Int,
        value: Any,
        resendWhenTimeout: Boolean,
        priority: Int,
        noResponseCmdSendTimes: Int
    )

    override fun execGet() {
        if (builder is GeneralParamsRequestBuilder) {
            if (getRequests.isNotEmpty()) {
                // 如果设置了回调
                if (builder.requestCallback != null) {
                    if (getRequests.isNotEmpty()) {
                        // Sized to the number of queued reads, so three get requests give a count
                        // of 3. Its requestId is also registered as an ignored tag with the
                        // request processor before it becomes the builder tag.
                        val requester = ParamsRequester2(false, getRequests.size, builder.requestCallback)
                        Gimbal.instance.requestProcessor.addIgnoredTag(requester.requestId)
                        // Must happen before the send loop, since every sendGetRequest call below
                        // reads builder.tag. Without a callback, the tag keeps whatever value the
                        // builder already held.
                        builder.setTag(requester.requestId)
                        requester.start()
                    } else {
                        builder.requestCallback!!.onFail(null)
                    }
                }
                for (request in getRequests) {
                    sendGetRequest(builder.tag, request.requestId, builder.destAddress, request.value,
                        builder.resendWhenTimeout, builder.priority, builder.noResponseCmdSendTimes)
                }
            }
        }
    }

    override fun execSet() {
        if (builder is GeneralParamsRequestBuilder) {
            if (setRequests.isNotEmpty()) {
                if (builder.requestCallback != null) {
                    if (setRequests.isNotEmpty()) {
                        val requester = ParamsRequester2(true, setRequests.size, builder.requestCallback)
                        builder.setTag(requester.requestId)
                        requester.start()
                    } else {
                        builder.requestCallback!!.onFail(null)
                    }
                }
                for (request in setRequests) {
                    sendSetRequest(builder.tag, request.requestId, builder.destAddress, request.value,
                        builder.resendWhenTimeout, builder.priority, builder.noResponseCmdSendTimes)
                }
            }
        }
    }
}
