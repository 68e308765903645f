/*
 * Sets the gimbal's follow mode and confirms the change by watching the gimbal state responses
 * that follow. Setting mode sends the set request, records the target and starts a 5-second
 * timeout. The observer, registered between onCreate and onDestroy, compares each state response
 * with the target. A match reports success and cancels the timeout; a mismatch after 5 seconds, or
 * the timeout itself, reports failure. A targetMode of -1 means no set is pending.
 */
package com.telnevia.gimbal.model

import android.os.Handler
import android.os.Looper
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.SetRequest

/**
 * 云台跟随模式模型实现类
 */
class FollowModeModelImpl(private val device: BleDevice) : FollowModeModel {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 marks "nothing pending", so a requested mode of -1 could never be confirmed.
     */
    private var targetMode = -1
    private var lastSetTime = 0L
    private var callback: FollowModeModel.FollowModeCallback? = null
    /**
     * Runs on the main looper 5000 ms after the latest set and reports failure only if that set is
     * still unconfirmed.
     */
    private val timeoutTask = object : Runnable {
        override fun run() {
            if (targetMode != -1) {
                //超时，认为设置失败
                targetMode = -1
                callback?.onModeSetResult(false)
            }
        }
    }
    private val observer = object : GimbalEventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // Only responses with requestId 48 are handled, and their data must be a GimbalState
            // or the cast throws.
            if (event.requestId == 48) {
                val gimbalState = event.data as GimbalState
                if (targetMode != -1) {
                    if (targetMode == gimbalState.followMode) {
                        //设置成功，移除检测任务
                        targetMode = -1
                        callback?.onModeSetResult(true)
                        handler.removeCallbacks(timeoutTask)
                    } else if (System.currentTimeMillis() - lastSetTime > 5000) {
                        //5秒内没有读取到设置的状态，认为设置失败
                        targetMode = -1
                        callback?.onModeSetResult(false)
                    }
                }
                // Mode and state are forwarded on every id-48 response, whether or not a set is
                // pending.
                callback?.onModeChange(gimbalState.followMode)
                callback?.onGimbaleState(gimbalState)
            }
        }
    }

    override fun onCreate() {
        Gimbal.instance.registerObserver(observer)
    }

    override fun onDestroy() {
        // Removing the timeout task stops a pending failure result from arriving after destroy.
        Gimbal.instance.unregisterObserver(observer)
        handler.removeCallbacks(timeoutTask)
    }

    override fun setCallback(callback: FollowModeModel.FollowModeCallback) {
        this.callback = callback
    }

    override var mode: Int
        get() = Gimbal.instance.getCache(device).gimbalState?.followMode ?: -1

        set(mode) {
            // A new set replaces any pending target and restarts the timer, so the earlier set
            // never gets a result.
            targetMode = mode
            lastSetTime = System.currentTimeMillis()
            handler.removeCallbacks(timeoutTask)
            handler.postDelayed(timeoutTask, 5000)
            val generalRequestBuilder = Gimbal.instance.getRequesterProvider(device).generalRequestBuilder
            generalRequestBuilder.addRequest(SetRequest(54, mode))
            generalRequestBuilder.buildAndExecSet()
        }
}
