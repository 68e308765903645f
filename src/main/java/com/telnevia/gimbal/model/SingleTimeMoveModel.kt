/*
 * Drives a gimbal in two stages for the most recently connected Bluetooth device: an
 * AutoMoveController first turns the course axis to a starting angle, then a
 * SingleTimeMoveController performs the requested course, pitch and roll move. move() builds both
 * controllers, and rebuilds them when BleManager's latest device changes, then stores the targets
 * and arms an 8-second timeout on a main-thread Handler. When the first stage finishes or fails,
 * restartMove hands the targets over after 300 ms and calls prepare(), whose onPrepared callback
 * sends the actual move. Events from the second stage, and cancellation of the first, go to the
 * single registered callback.
 */
package com.telnevia.gimbal.model

import android.os.Handler
import android.os.Looper

import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.TargetAngle
import com.telnevia.lib.gimbal.entity.Axis
import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.lib.gimbal.extensions.joystick.SingleTimeMoveController
import com.telnevia.router.gimbal.ISingleTimeMoveController

class SingleTimeMoveModel : ISingleTimeMoveController, TagProvider {
    private var callback: ISingleTimeMoveController.Callback? = null
    private var autoMoveController: AutoMoveController? = null
    private var singleMoveController: SingleTimeMoveController? = null
    private var device: BleDevice? = null
    /**
     * Angles read by onPrepared; only restartMove writes them, right before prepare(), so they
     * hold the targets of the move being prepared.
     */
    private var courseAngle = 0
    private var pitchAngle = 0
    private var rollAngle = 0
    /**
     * Targets from the latest move() call, kept until the first stage ends and restartMove copies
     * them into the fields above.
     */
    private var targetCourse = 0
    private var targetPitch = 0
    private var targetRoll = 0
    private val handler = Handler(Looper.getMainLooper())
    private val controllerFactory = Gimbal.instance.controllerFactory
    /**
     * Fires only if the first stage has neither finished nor failed 8 seconds after move(); it
     * reports error 5 but does not stop either controller.
     */
    private val timeoutTask = object : Runnable {
        override fun run() {
            callback?.onError(5, "开始超时")
        }
    }
    /**
     * The timeout is cancelled first so it cannot fire during the hand-over, and the 300 ms delay
     * lets the auto-move stop take effect before the single-move controller is stopped and
     * prepared again.
     */
    private fun restartMove(course: Int, pitch: Int, roll: Int) {
        handler.removeCallbacks(timeoutTask)
        autoMoveController!!.stop()
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (singleMoveController!!.isRunning) {
                    singleMoveController!!.stop()
                }
                courseAngle = course
                pitchAngle = pitch
                rollAngle = roll
                singleMoveController!!.prepare()
            }
        }, 300)
    }

    private fun ensureController(): Boolean {
        val newDevice = BleManager.latestDevice
        // device is assigned only in move, so a new controller and callback are created on first
        // use and whenever the latest device differs from the one move last bound.
        if (singleMoveController == null || device != newDevice) {
            if (newDevice == null) {
                callback?.onError(0, "设备未连接")
                return false
            }
            singleMoveController = controllerFactory.getSingleTimeMoveController(newDevice)
            singleMoveController!!.setCallback(object : SingleTimeMoveController.Callback {
                override fun onCancel() {
                    Logger.d(logTag(), "controller onCancel")
                    callback?.onCancel()
                }

                override fun onError(code: Int, msg: String) {
                    Logger.d(logTag(), "controller onError :$msg")
                    callback?.onError(code, msg)
                }

                override fun onFinish() {
                    Logger.d(logTag(), "controller onFinish")
                    callback?.onFinish()
                }

                override fun onPrepared() {
                    Logger.d(logTag(), "move")
                    val latestDevice = BleManager.latestDevice
                    var paramPitch = pitchAngle
                    var paramRoll = rollAngle
                    // With protocol type 0, pitch and roll are sent four times larger, e.g. a
                    // pitch of 10 goes out as 40; course is never scaled, and a device without
                    // properties gets unscaled values.
                    if (latestDevice != null && latestDevice.properties?.protocolType == 0) {
                        paramPitch *= 4
                        paramRoll *= 4
                    }
                    singleMoveController!!.move(courseAngle, paramPitch, paramRoll)
                }

                override fun onProgress(cou: Int, pit: Int) {
                    Logger.e(logTag(), "controller onProgress  cou:" + cou + ",pit:" + pit)
                    callback?.onProgress(cou, pit)
                }

                override fun onStart() {
                    Logger.d(logTag(), "controller onStart")
                    callback?.onStart()
                }
            })
        }
        return true
    }

    override fun logTag(): String = super.logTag()

    override fun move(startingAngle: Int, courseAngle: Int, pitchAngle: Int, rollAngle: Int) {
        // A failed check is retried once under the instance lock before move gives up with error
        // 0.
        if (!ensureController()) {
            synchronized(this@SingleTimeMoveModel) {
                if (!ensureController()) {
                    callback?.onError(0, "初始化失败")
                    return
                }
            }
        }
        val newDevice = BleManager.latestDevice
        if (autoMoveController == null || device != newDevice) {
            if (newDevice == null) {
                callback?.onError(0, "设备未连接")
                return
            }
            device = newDevice
            autoMoveController = controllerFactory.getAutoMoveController(newDevice)
            autoMoveController!!.setResetWhenOver(false)
            autoMoveController!!.setCallback(object : AutoMoveController.Callback {
                override fun onArrive(controller: AutoMoveController, angle: TargetAngle) {

                }

                override fun onCancel() {
                    Logger.d(logTag(), "AutoMoveController onCancel")
                    callback?.onCancel()
                    handler.removeCallbacks(timeoutTask)
                }

                override fun onError(code: Int, msg: String) {
                    Logger.d(logTag(), "AutoMoveController onError: $msg")
                    restartMove(targetCourse, targetPitch, targetRoll)
                }

                override fun onFinish() {
                    Logger.d(logTag(), "AutoMoveController onFinish")
                    restartMove(targetCourse, targetPitch, targetRoll)
                }

                override fun onStart() {
                    Logger.d(logTag(), "AutoMoveController onStart")
                }
            })
        }
        // Not applied yet; these take effect only when the first stage ends and restartMove runs.
        targetCourse = courseAngle
        targetPitch = pitchAngle
        targetRoll = rollAngle
        autoMoveController!!.setTrackPoints(listOf(TargetAngle(Axis.COURSE, startingAngle)))
        autoMoveController!!.start()
        // The starting angle is passed scaled by 100, e.g. 30 becomes 3000, with 0 as the second
        // value.
        singleMoveController!!.setIgnoreAngle(startingAngle * 100, 0)
        // Clearing every pending post also drops a restart still waiting from an earlier move, so
        // only the new timeout remains.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(timeoutTask, 8000)
    }

    /**
     * Unlike stop, the single-move controller is reset rather than stopped; both clear the timeout
     * and any pending restart.
     */
    override fun reset() {
        Logger.e(logTag(), "reset")
        if (autoMoveController != null) {
            autoMoveController!!.stop()
        }
        if (singleMoveController != null) {
            singleMoveController!!.reset()
        }
        handler.removeCallbacksAndMessages(null)
    }

    override fun setCallback(callback: ISingleTimeMoveController.Callback) {
        this.callback = callback
    }

    override fun stop() {
        Logger.e(logTag(), "stop")
        if (autoMoveController != null) {
            autoMoveController!!.stop()
        }
        if (singleMoveController != null) {
            singleMoveController!!.stop()
        }
        handler.removeCallbacksAndMessages(null)
    }
}
