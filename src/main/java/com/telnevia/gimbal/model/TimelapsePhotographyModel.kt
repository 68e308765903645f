/*
 * Manages a timelapse path on the gimbal: it records the gimbal's current position as path points,
 * keeps them in a local list, and sends the list, the duration and the enable flag through the
 * general-params requester. The instance registers itself as a Gimbal observer on construction and
 * must be released to unregister. Responses with request id 94 drive the running flag and the
 * status listener, and an enable request made while running is held until the stop response
 * arrives and then replayed. Each request's outcome reaches the caller through the supplied
 * Boolean or IntArray callback.
 */
package com.telnevia.gimbal.model

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.gimbal.GimbalModule
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.TimelapsePhotography
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.router.gimbal.ITimelapsePhotographyPathService

class TimelapsePhotographyModel : ITimelapsePhotographyPathService, TagProvider, GimbalEventObserver {
    private val points = ArrayList<TimelapsePhotography>()
    private var timelapseEnabled = false
    private var statusListener: ITimelapsePhotographyPathService.StatusListener? = null
    private var running = false
    /**
     * Holds a deferred enable request; set only while running, and cleared once it has been
     * replayed.
     */
    private var pendingEnabled: Boolean? = null
    private var pendingCallback: ((Boolean) -> Unit)? = null

    init {
        Gimbal.instance.registerObserver(this)
    }

    override fun isRunning() = running

    override fun logTag(): String = super.logTag()

    @Observe
    override fun onChanged(o: Any?) {
        super.onChanged(o)
    }

    /**
     * 收到延时状态的应答，通知UI层延时的开始或停止
     */
    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onResponse(event: ResponseEvent) {
        // A payload of 0 is treated as stopped and any other value as started.
        if (event.requestId == 94) {
            if (event.data as Int == 0) {
                statusListener?.onStop()
                running = false
                Logger.d(logTag(), "timelapse stop")
                // running is cleared before the replay so setTimelapsePhotographyEnabled sends the
                // request instead of queuing it again.
                if (pendingEnabled != null) {
                    Logger.d(logTag(), "timelapse waiting：$pendingEnabled")
                    val enabled = pendingEnabled!!
                    setTimelapsePhotographyEnabled(enabled, pendingCallback)
                    pendingEnabled = null
                    pendingCallback = null
                }
            } else {
                running = true
                statusListener?.onStart()
                Logger.d(logTag(), "timelapse start")
            }
        }
    }

    override fun recordPoint(callback: (IntArray?) -> Unit) {
        //如果未使能延时摄影，则需要先使能
        if (!timelapseEnabled) {
            setTimelapsePhotographyEnabled(true, null)
            callback.invoke(null)
        } else {
            val requester = GimbalModule.instance.generalParamsRequesterBuilder
            requester.addRequest(GetRequest(90))
            requester.callback = object : GeneralParamsRequesterBuilder.Callback {
                override fun onSuccess(responseEvents: List<ResponseEvent>) {
                    if (responseEvents.isNotEmpty()) {
                        // The first response is stored as a point and returned to the caller as
                        // [course, pitch].
                        val data = responseEvents[0].data as TimelapsePhotography
                        points.add(data)
                        callback.invoke(intArrayOf(data.courseValue, data.pitchValue))
                    }
                }

                override fun onFail(responseEvents: List<ResponseEvent>?) {
                    callback.invoke(null)
                }
            }
            requester.buildAndExecGet()
        }
    }

    override fun clearPoints() {
        points.clear()
    }

    override fun deletePoint(position: Int) {
        // Positions at or beyond the list size are ignored.
        if (position < points.size) {
            points.removeAt(position)
        }
    }

    override fun release() {
        Gimbal.instance.unregisterObserver(this)
    }

    override fun setDuration(durationMs: Int, callback: (Boolean) -> Unit) {
        val requester = GimbalModule.instance.generalParamsRequesterBuilder
        requester.addRequest(SetRequest(91, durationMs))
        requester.callback = DurationCallback(durationMs, callback)
        requester.buildAndExecSet()
    }

    override fun setStatusListener(listener: ITimelapsePhotographyPathService.StatusListener?) {
        this.statusListener = listener
    }

    override fun setTimelapsePhotographyEnabled(enable: Boolean, callback: ((Boolean) -> Unit)?) {
        // Only enabling is deferred while running; a disable request is always sent at once, and a
        // later deferred call replaces the earlier one and its callback.
        if (running && enable) {
            pendingEnabled = enable
            pendingCallback = callback
            return
        } else {
            val requester = GimbalModule.instance.generalParamsRequesterBuilder
            requester.addRequest(SetRequest(62, enable))
            requester.callback = object : GeneralParamsRequesterBuilder.Callback {
                override fun onSuccess(responseEvents: List<ResponseEvent>) {
                    // The local flag changes only on a confirmed set, so recordPoint keeps sending
                    // enable requests until one succeeds.
                    timelapseEnabled = enable
                    callback?.invoke(true)
                }

                override fun onFail(responseEvents: List<ResponseEvent>?) {
                    callback?.invoke(false)
                }
            }
            requester.buildAndExecSet()
        }
    }

    override fun start(callback: (Boolean) -> Unit) {
        val requester = GimbalModule.instance.generalParamsRequesterBuilder
        // All recorded points go out in recording order; the list is kept afterwards, so start can
        // send the same path again.
        requester.addRequest(SetRequest(92, points.toTypedArray()))
        requester.callback = object : GeneralParamsRequesterBuilder.Callback {
            override fun onSuccess(responseEvents: List<ResponseEvent>) {
                callback.invoke(true)
            }

            override fun onFail(responseEvents: List<ResponseEvent>?) {
                callback.invoke(false)
            }
        }
        requester.buildAndExecSet()
    }
    
    /**
     * Reports the requester's outcome to the caller as true on success and false on failure.
     */
    private class DurationCallback(val duration: Int, val callback: (Boolean) -> Unit) : GeneralParamsRequesterBuilder.Callback {
        override fun onSuccess(responseEvents: List<ResponseEvent>) {
            callback.invoke(true)
        }

        override fun onFail(responseEvents: List<ResponseEvent>?) {
            callback.invoke(false)
        }
    }
}
