/*
 * Moves the gimbal through a list of target angles one at a time. start() sends set request 55
 * with value 2, then waits for a 99 push of 0, or 2.5 s, before it loads trackPoints into the
 * queue. Each point goes out as request 95 and is answered by a 95 response that carries its axis
 * and a status. Three failures of one kind (set, timeout or rotate) end the run with an error.
 * finishMove unregisters the observer, clears state and may send the 55 request again after 500
 * ms.
 */
package com.telnevia.lib.gimbal.extensions.joystick.impl

import android.util.Log
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.data.TargetAngle
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.util.concurrent.ConcurrentLinkedQueue

class AutoMoveControllerImpl2(
    device: GimbalDevice
) : GimbalJoystickBase(device), AutoMoveController, GimbalEventObserver {
    companion object {
        /**
         * After a successful set, timeoutRunnable resends the angle if no matching 95 response
         * arrives within this wait; the third expiry ends the run.
         */
        private const val TIMEOUT_MS = 8000L
    }

    private var callback: AutoMoveController.Callback? = null
    /**
     * Point sent last and not yet confirmed; set to null on arrival so that a later 95 response no
     * longer matches.
     */
    private var currentAngle: TargetAngle? = null
    /**
     * running is true while the queue is processed; pendingStart is true from start() until the
     * move begins, and isRunning reports either.
     */
    private var running: Boolean = false
    private var setFailCount = 0
    private var timeoutCount = 0
    private var rotateFailCount = 0
    private var pendingStart = false
    /**
     * Incremented by every clearState; sendAngle captures it so that a success reply belonging to
     * an earlier run does not arm the timeout.
     */
    private var runId = 0
    private val tag = SingleTimeMoveControllerImpl::class.java.simpleName
    /**
     * Copy of the caller's list, kept across runs; the queue is refilled from it on every start.
     */
    private var trackPoints = ArrayList<TargetAngle>()
    private val queue: ConcurrentLinkedQueue<TargetAngle> = ConcurrentLinkedQueue()
    private var resetWhenOver = true
    /**
     * Fallback if no 99 push of 0 arrives within 2.5 s; does the same steps as beginMove, and the
     * pendingStart check makes whichever runs second do nothing.
     */
    private val startRunnable: Runnable = Runnable {
        if (pendingStart) {
            callback?.onStart()
            queue.addAll(trackPoints)
            handler.removeCallbacks(startRunnable)
            pendingStart = false
            running = true
            next()
        }
    }
    private val timeoutRunnable = Runnable {
        // Pre-increment: the first two expiries resend, and the third fails with error 5.
        if (++timeoutCount >= 3) {
            finishMove()
            callback?.onError(5, "超时未到达目标角度")
            gimbal.logger.log(Log.ERROR, "超时未到达目标角度", tag)
        } else {
            sendAngle()
        }
    }

    private fun finishMove() {
        // Unregistering first stops further responses from reaching onResponse for this finished
        // run.
        gimbal.unregisterObserver(this)
        handler.removeCallbacks(timeoutRunnable)
        handler.removeCallbacks(startRunnable)
        running = false
        clearState()
        if (resetWhenOver) {
            // The 55 request is sent 500 ms later, after state is already cleared.
            handler.postDelayed({
                reset()
            }, 500L)
        }
    }

    private fun clearState() {
        // Bumping runId invalidates success callbacks from requests still in flight.
        runId++
        queue.clear()
        handler.removeCallbacks(startRunnable)
        currentAngle = null
        running = false
        setFailCount = 0
        timeoutCount = 0
        rotateFailCount = 0
        pendingStart = false
    }

    private fun sendAngle() {
        val angle = currentAngle
        val id = runId
        // Sends nothing unless a run is active and a point is outstanding, so a retry after
        // finishMove does nothing.
        if (running && angle != null) {
            gimbal.logger.log(Log.DEBUG, "设置云台角度  轴：${angle.axis.value}, 角度: ${angle.angle}", tag)
            requesterProvider.generalRequestBuilder.apply {
                // The angle is scaled by 10 and sent after the axis value, e.g. 45 becomes [axis,
                // 450].
                addRequest(SetRequest(95, intArrayOf(angle.axis.value, angle.angle * 10)))
                setCallback(object : GeneralParamsRequesterBuilder.Callback {
                    override fun onFail(responses: MutableList<ResponseEvent>?) {
                        // A failed set is resent at once; the third consecutive failure ends the
                        // run with error 2.
                        if (++setFailCount >= 3) {
                            finishMove()
                            this@AutoMoveControllerImpl2.callback?.onError(2, "目标角度设置失败次数达到限制")
                            gimbal.logger.log(Log.ERROR, "目标角度设置失败次数达到限制", tag)
                        } else {
                            sendAngle()
                        }
                    }

                    override fun onSuccess(responses: MutableList<ResponseEvent>) {
                        setFailCount = 0
                        // The timeout is armed only if the run that sent this request is still the
                        // current one.
                        if (running && id == runId) {
                            handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
                        }
                    }
                })
            }.buildAndExecSet()
        }
    }

    //云台复位
    private fun reset() {
        requesterProvider.generalRequestBuilder.apply {
            addRequest(SetRequest(55, 2))
        }.buildAndExecSet()
    }

    override fun isRunning(): Boolean {
        // True during the reset wait as well, so a second start() is rejected with error 8.
        return running || pendingStart
    }

    override fun next() {
        // Runs on the main looper; an empty queue means every point was handled, so the run
        // finishes before onFinish is reported.
        handler.post {
            if (running) {
                if (queue.isNotEmpty()) {
                    currentAngle = queue.remove()
                    sendAngle()
                } else {
                    finishMove()
                    callback?.onFinish()
                }
            }
        }
    }

    @Observe
    override fun onChanged(dependency: Any?) {
        super<GimbalEventObserver>.onChanged(dependency)
    }

    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onResponse(event: ResponseEvent) {
        // Events from other devices share the observer and are ignored.
        if (device != event.device) return
        when (event.requestId) {
            //设置角度反馈
            95 -> {
                // Only a type-0 reply counts, and only while a point is outstanding; its first
                // value must match that point's axis.
                if (event.respType == 0 && running && currentAngle != null) {
                    val data = event.data as IntArray
                    if (data[0] == currentAngle!!.axis.value) {
                        handler.removeCallbacks(timeoutRunnable)
                        timeoutCount = 0
                        // Status 0 means the point was reached; any other value counts as a rotate
                        // failure and is resent, up to three times.
                        if (data[1] == 0) {
                            rotateFailCount = 0
                            val curAngle = currentAngle!!
                            currentAngle = null
                            // Points flagged isDefault report onStart instead of onArrive.
                            if (!curAngle.isDefault) {
                                callback?.onArrive(this, curAngle)
                            } else {
                                callback?.onStart()
                            }
                            // A point with needWait stops here; the caller must call next() to
                            // continue.
                            if (!curAngle.needWait) {
                                next()
                            }
                        } else {
                            if (++rotateFailCount >= 3) {
                                finishMove()
                                callback?.onError(6, "旋转失败：" + data[1])
                                gimbal.logger.log(Log.ERROR, "旋转失败", tag)
                            } else {
                                sendAngle()
                            }
                        }
                    }
                }
            }
            //复位推送
            99 -> {
                // A value of 0 begins the move only if a start is pending; a 1 cancels only an
                // active run, so during the reset wait it is ignored.
                when (event.data as Int) {
                    0 -> {
                        gimbal.logger.log(Log.DEBUG, "收到云台复位完成推送，开始旋转第一角度", tag)
                        beginMove()
                    }

                    1 -> {
                        if (running) {
                            gimbal.logger.log(Log.DEBUG, "收到云台开始复位推送，取消旋转", tag)
                            finishMove()
                            callback?.onCancel()
                        }
                    }
                }
            }
        }
    }

    override fun setCallback(callback: AutoMoveController.Callback?) {
        this.callback = callback
    }

    override fun setResetWhenOver(reset: Boolean) {
        this.resetWhenOver = reset
    }

    override fun setTrackPoints(targetAngles: MutableList<TargetAngle>) {
        // Ignored while the queue is being processed; otherwise the list is copied, not kept.
        if (!running) {
            trackPoints.clear()
            trackPoints.addAll(targetAngles)

        }
    }

    override fun start() {
        handler.post {
            // An empty track fails with error 7 before any state is touched.
            if (trackPoints.isEmpty()) {
                callback?.onError(7, "未设置需移动到的角度")
                return@post
            }
            if (device.gimbalConnectionState != 2) {
                callback?.onError(0, "设备未连接")
                gimbal.logger.log(Log.ERROR, "设备未连接", tag)
            } else if (running || pendingStart) {
                callback?.onError(8, "已经开始，上次移动未结束")
            } else {
                // clearState resets pendingStart, so it must run before the flag is set.
                clearState()
                pendingStart = true
                // Registered before the 55 request is sent so that the 99 push reaching onResponse
                // is not missed.
                gimbal.registerObserver(this)
                handler.postDelayed(startRunnable, 2500L)
                requesterProvider.generalRequestBuilder.apply {
                    addRequest(SetRequest(55, 2))
                }.buildAndExecSet()
            }
        }
    }

    override fun stop() {
        // Stop only calls finishMove; no onCancel or onFinish callback is fired here.
        handler.post {
            finishMove()
        }
    }

    private fun beginMove() {
        // Guard so that only one of the push and the fallback starts the queue.
        if (pendingStart) {
            callback?.onStart()
            queue.addAll(trackPoints)
            handler.removeCallbacks(startRunnable)
            pendingStart = false
            running = true
            next()
        }
    }
}
