/*
 * Waits for requestCount responses tagged with requestId and reports the whole batch once through
 * the callback. start() moves done from null (not started) to false (running), runs the timeout
 * loop on the Gimbal executor and registers ResponseCollector with internalObservable. The timeout
 * loop and the collector both end the run under the same lock, and whichever sets done = true
 * first also clears the callback. finish() ends the run without calling back.
 */
package com.telnevia.lib.gimbal.request

import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.event.RequestObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import java.util.UUID

/**
 * 通用的参数请求器
 */
internal class ParamsRequester2(private val isSetRequest: Boolean, private val requestCount: Int,
                                private var callback: GeneralParamsRequesterBuilder.Callback?) : Runnable {
    private var done: Boolean? = null
    private val startTime = System.currentTimeMillis()
    private var success = true
    private var responses = ArrayList<ResponseEvent>()
    val requestId = UUID.randomUUID().toString()
    private val observer = ResponseCollector()
    private val gimbal = Gimbal.getInstance()

    @Synchronized
    fun start() {
        // Only the first call does anything; later calls, including calls after the run has ended,
        // are ignored.
        if (done == null) {
            done = false
            gimbal.executorService.execute(this)
            gimbal.internalObservable.registerObserver(observer)
        }
    }

    @Synchronized
    fun finish() {
        done?.let {
            if (!it) {
                done = true
                gimbal.internalObservable.unregisterObserver(observer)
            }
        }
    }

    override fun run() {
        while (done != null && done == false) {
            // Example: requestCount 3 with a configured timeout of 5000 ms gives 3 * 1.5 * 5000 =
            // 22500 ms, measured from construction; a configured value of 0 or less falls back to
            // 5000.
            val totalTimeout = requestCount * 1.5 * if (gimbal.config.requestTimeoutMillis > 0) gimbal.config.requestTimeoutMillis else 5000
            if (System.currentTimeMillis() - startTime > totalTimeout) {
                synchronized(this) {
                    // Checked again under the lock because the collector may have completed the
                    // batch since the loop's unlocked check.
                    if (done == false) {
                        gimbal.internalObservable.unregisterObserver(observer)
                        val failCallback = callback
                        // The failure goes to the main thread with whatever responses have
                        // arrived, while the completion path in onResponse calls back on the
                        // notifying thread.
                        gimbal.poster.post(ThreadMode.MAIN) {
                            failCallback?.onFail(responses)
                        }
                        callback = null
                        done = true
                    }
                }
                continue
            }
            // Polls once a second, so a timeout or a finish() call is noticed up to about a second
            // late.
            Thread.sleep(1000)
        }
    }

    private inner class ResponseCollector : RequestObserver {
        override fun isSingleTime(): Boolean {
            return true
        }

        override fun onResponse(event: ResponseEvent): Boolean {
            synchronized(this@ParamsRequester2) {
                if (done != false) return false
                var complete = false
                // Query requests expect respType 2 and set requests respType 1, the same type
                // codes RequestSender writes into their packets.
                if (event.tag == requestId && (event.respType == 2 && !isSetRequest || event.respType == 1 && isSetRequest)) {
                    responses.add(event)
                    if (!event.result) {
                        success = false
                    }
                    val msg = "tag: $requestId, reqRespId: ${event.requestId}, " +
                        "respType: ${event.respType}, result: ${event.result}, description: ${event.description}"
                    gimbal.logger.log(3, msg)
                }
                // This check also runs for events that did not match, so a requestCount of 0 or
                // less completes the batch on the first event of any kind, with no responses and
                // onSuccess.
                if (responses.size >= requestCount) {
                    if (success) {
                        callback?.onSuccess(responses)
                    } else {
                        callback?.onFail(responses)
                    }
                    callback = null
                    done = true
                    complete = true
                }
                return complete
            }
        }
    }
}
