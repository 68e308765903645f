/*
 * Runs a one-off joystick move of a gimbal by a requested course and pitch amount, and stops once
 * feedback angles show that amount has been covered. prepare() reads the inversion flags and
 * installation mode, and on protocol type 2 also waits for follow mode 1 from state pushes; it
 * then calls onPrepared, or calls onError if 8000 ms pass first. move() starts a HandlerThread
 * that re-sends joystick speeds every 50 ms, while state responses add up progress, slow the speed
 * near the end, mark each axis done and stop. stop() clears the inversion flags and mode and
 * unregisters the observer, so prepare() must run again before each new move.
 */
package com.telnevia.lib.gimbal.extensions.joystick.impl

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.KeyState
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.joystick.SingleTimeMoveController
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.request.SysParamGetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice
import kotlin.math.abs

/**
 * 运动到指定角度的欧拉角API实现类，此方案依赖反馈的现在角度
 *
 * @param device 云台设备
 */
internal class SingleTimeMoveControllerImpl(device: GimbalDevice) : GimbalJoystickBase(device), SingleTimeMoveController, GimbalEventObserver {
    private val tag = SingleTimeMoveControllerImpl::class.java.simpleName

    /**
     * 速度数组索引0为横摆速度，索引1为俯仰速度
     */
    private val speeds = IntArray(2)
    /**
     * Degrees covered on course (index 0) and pitch (index 1) since the first angle sample after
     * the move started; always non-negative because angleDelta returns absolute values.
     */
    private val progress = IntArray(2)
    private var callback: SingleTimeMoveController.Callback? = null
    /**
     * Installation method from the cache; -1 means not read yet and keeps isReady false.
     */
    private var mode = -1
    /**
     * True from the first successful move() until stop(); decides whether move() starts a thread
     * or only replaces target.
     */
    private var running = false
    private var thread: HandlerThread? = null
    private var workerHandler: Handler? = null
    /**
     * Time of the last joystick send; reset() measures its keepZeroTask delay from it.
     */
    private var lastSendTime = 0L
    /**
     * Stays -1 until a state push reports follow mode 1, and only then latches; isReady needs it
     * only for protocol type 2.
     */
    private var followMode = -1
    /**
     * Set by prepare() and cleared once ready or stopped; timeoutTask only reports an error while
     * it is set.
     */
    private var awaitingPrepare = false

    /**上一次角度，用来当初始化时的初始角度*/
    private var lastAngles: FloatArray? = null

    /**现在角度*/
    private var currentAngles: FloatArray? = null
    /**
     * Set after the first joystick send; progress tracking and parameter 171 reads only happen
     * afterwards.
     */
    private var started = false

    /**横摆是否停止*/
    private var courseDone = false

    /**俯仰是否停止*/
    private var pitchDone = false

    /**横摆反向*/
    private var courseInverted: Boolean? = null

    /**俯仰反向*/
    private var pitchInverted: Boolean? = null
    /**
     * Null before move() and after stop(); a null target ends the worker loop.
     */
    private var target: MoveTarget? = null
    /**
     * Count of consecutive parameter 171 readings within 2 degrees of the previous one.
     */
    private var stableCount = 0

    /**
     * Fires onPrepared at most once, because the flag is cleared first; called from both the
     * parameter read callback and state pushes, since either may complete readiness last.
     */
    private fun checkPrepared() {
        if (awaitingPrepare && isReady()) {
            awaitingPrepare = false
            handler.removeCallbacks(timeoutTask)
            callback?.onPrepared()
        }
    }

    private fun isReady(): Boolean {
        return if (device.properties.protocolType != 2) {
            courseInverted != null && pitchInverted != null && mode != -1
        } else {
            courseInverted != null && pitchInverted != null && mode != -1 && followMode == 1
        }
    }

    /**
     * Leaves callback, speeds, progress, currentAngles, the ignore angles and lastSendTime as they
     * are; progress is zeroed instead when lastAngles is refilled.
     */
    private fun resetState() {
        running = false
        target = null
        started = false
        followMode = -1
        courseInverted = null
        pitchInverted = null
        lastAngles = null
        mode = -1
        courseDone = false
        pitchDone = false
        awaitingPrepare = false
        lastCourseAngle = Float.MAX_VALUE
        stableCount = 0
    }

    /**
     * Posted 8000 ms ahead by prepare() and also run directly when the parameter read fails; after
     * a successful prepare the flag is false, so a late run does nothing.
     */
    private val timeoutTask = Runnable {
        if (awaitingPrepare) {
            stop()
            val callback = callback
            callback?.onError(7, "\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bfb\u53d6\u5fc5\u987b\u53c2\u6570\u8d85\u65f6")
        }
    }
    /**
     * Limits parameter 171 reads to one every 350 ms.
     */
    private var lastParamQuery = 0L
    /**
     * Float.MAX_VALUE ensures the first reading after a reset never counts as stable.
     */
    private var lastCourseAngle = Float.MAX_VALUE
    private var stableStartTime = 0L

    /**
     * 获取当前角度与上一次角度的绝对差值
     */
    private fun angleDelta(z: Boolean): Int {
        val axis = if (z) 0 else 1
        return if (abs(lastAngles!![axis] - currentAngles!![axis]) > 180) {
            360 - abs(lastAngles!![axis] - currentAngles!![axis]).toInt()
        } else {
            abs(lastAngles!![axis].toInt() - currentAngles!![axis].toInt())
        }
    }

    /**
     * The sign of the requested amount picks the direction, and speeds gives the magnitude; a zero
     * request yields speed 0.
     */
    private fun speedFor(z: Boolean, delta: Int): Int {
        val speed = if (z) speeds[0] else speeds[1]
        return if (delta == 0) 0 else if (delta > 0) speed else -speed
    }

    /**
     * The caps cascade across ticks because the result is stored back into speeds. Speed 150 with
     * 4 degrees left becomes 100 on one push and 60 on the next. Negative remainders, after
     * overshoot, also qualify.
     */
    private fun clampSpeed(speed: Int, remain: Int): Int = when {
        remain <= 10 && speed > 100 -> 100
        remain <= 5 && speed > 60 -> 60
        else -> speed
    }

    /**
     * Posted by reset() and cancelled when a new move starts.
     */
    private val keepZeroTask = Runnable {
        requesterProvider.generalRequestBuilder.apply {
            addRequest(SetRequest(55, 2))
            buildAndExecSet()
        }
    }

    companion object {
        private const val MSG_MOVE = 1
    }

    /**
     * Runs on the worker thread. Each MSG_MOVE sends one joystick command and schedules the next
     * in 50 ms, so the loop lasts until stop() removes the messages or target becomes null.
     */
    private val messageCallback = Handler.Callback { msg: Message ->
        if (msg.what == MSG_MOVE) {
            // Reads target without the lock, and re-checks under the lock only when it is null;
            // returning false there ends the loop without rescheduling.
            val t = target ?: synchronized(this@SingleTimeMoveControllerImpl) {
                target ?: return@Callback false
            }
            var course = speedFor(true, t.course)
            var pitch = speedFor(false, t.pitch)
            // Flips the sign when cached user parameters mark the axis as reversed.
            if (courseInverted == true) {
                course = -course
            }
            if (pitchInverted == true) {
                pitch = -pitch
            }
            // An axis that is done is sent 0 while the other keeps moving.
            requesterProvider.pushRequester.controlJoystick(false, if (courseDone) 0 else course, if (pitchDone) 0 else pitch)
            lastSendTime = System.currentTimeMillis()
            // On the first send this cancels the prepare timeout and posts onStart to the base
            // handler. running is checked there under the lock, so a stop in between suppresses
            // onStart.
            if (!started) {
                handler.removeCallbacks(timeoutTask)
                handler.post {
                    synchronized(this@SingleTimeMoveControllerImpl) {
                        if (running) {
                            callback?.onStart()
                        }
                    }
                }
            }
            started = true
            workerHandler?.sendEmptyMessageDelayed(MSG_MOVE, 50)
        }
        true
    }

    /**
     * If not ready, this stops and posts error 6. A call made while running only replaces target;
     * speeds and done flags keep the first call's values.
     */
    @Synchronized
    override fun move(initialSpeed: Int, course: Int, pitch: Int) {
        if (!isReady()) {
            stop()
            handler.post {
                callback?.onError(6, "\u5fc5\u987b\u8c03\u7528prepare()\uff0c\u51c6\u5907\u597d\u540e\u624d\u80fd\u5f00\u59cb\u79fb\u52a8")
            }
            return
        }
        target = MoveTarget(course, pitch)
        if (!running) {
            running = true
            speeds[0] = abs(initialSpeed)
            speeds[1] = abs(initialSpeed)
            // An axis with a zero request counts as done from the start, so finishing only waits
            // for the other axis.
            if (course == 0) {
                courseDone = true
            }
            if (pitch == 0) {
                pitchDone = true
            }
            thread = HandlerThread("angle_control")
            thread!!.start()
            // Drops a keepZeroTask pending from an earlier reset() so it cannot act during the new
            // move.
            handler.removeCallbacks(keepZeroTask)
            workerHandler = Handler(thread!!.looper, messageCallback)
            workerHandler!!.sendEmptyMessage(MSG_MOVE)
        }
    }

    @Observe
    override fun onChanged(o: Any?) {
        super.onChanged(o)
    }

    /**
     * 读取系统参数【171】时需要忽略的角度值
     */
    private var ignoreCourse = 0
    private var ignorePitch = 0

    /**
     * Annotated to run on the main thread. It ignores other devices, failed results and response
     * type 1.
     */
    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onResponse(event: ResponseEvent) {
        if (device != event.device) {
            return
        }
        if (event.result && event.respType != 1) {
            when (event.requestId) {
                48 -> {
                    if (!running && !awaitingPrepare) {
                        return
                    }
                    val state = event.data as GimbalState
                    // Latched only the first time it reads 1, so the check below compares the
                    // latched value with the live state.
                    if (followMode == -1 && state.followMode == 1) {
                        followMode = state.followMode
                    }
                    checkPrepared()
                    // After stop() here, started is false, so the progress block below is skipped
                    // for this push.
                    if (
                        device.properties.protocolType != 2 &&
                        followMode != -1 &&
                        state.followMode != 1
                    ) {
                        stop()
                        callback?.onCancel()
                    }
                    // This array is overwritten on each push, so lastAngles always keeps a clone.
                    val angles = currentAngles ?: FloatArray(2).also { currentAngles = it }
                    angles[0] = state.courseAngle
                    angles[1] = state.pitchAngle
                    if (started) {
                        val t = target ?: synchronized(this) {
                            target ?: return@onResponse
                        }
                        // The first sample after start only sets the baseline; progress begins
                        // with the next push.
                        if (lastAngles == null) {
                            //初始化上次角度
                            lastAngles = angles.clone()
                            //初始化进度
                            progress[0] = 0
                            progress[1] = 0
                        } else {
                            //更新进度
                            progress[0] = progress[0] + angleDelta(true)
                            progress[1] = progress[1] + angleDelta(false)
                            //回调
                            callback?.onProgress(progress[0], progress[1])
                            //更新上一次的角度并克隆成副本，避免被覆盖
                            lastAngles = angles.clone()
                            // The remaining degrees, which go negative after overshoot. For
                            // example, target -30 with progress 28 gives 2.
                            val dCourse = abs(t.course) - progress[0]
                            val dPitch = abs(t.pitch) - progress[1]
                            //剩余角度在10度以内的根据剩余角度限制速度，不要大于原设置的速度
                            speeds[0] = clampSpeed(speeds[0], dCourse)
                            speeds[1] = clampSpeed(speeds[1], dPitch)
                            // Course thresholds depend on mode and sign. With mode 1, course 90 is
                            // done at progress 93 or more, and course -90 at 87 or more; mode 0
                            // mirrors this. Other modes never set courseDone here.
                            if (mode == 1) {
                                if (t.course > 0) {
                                    if (dCourse <= -3) {
                                        courseDone = true
                                    }
                                } else if (t.course < 0) {
                                    if (dCourse <= 3) {
                                        courseDone = true
                                    }
                                }
                            }
                            if (mode == 0) {
                                if (t.course < 0) {
                                    if (dCourse <= -3) {
                                        courseDone = true
                                    }
                                } else if (t.course > 0) {
                                    if (dCourse <= 3) {
                                        courseDone = true
                                    }
                                }
                            }
                            // Pitch is done once progress reaches the target's magnitude,
                            // whichever way it turns.
                            if (dPitch <= 0) {
                                pitchDone = true
                            }
                            if (courseDone && pitchDone) {
                                stop()
                                callback?.onFinish()
                            }
                        }
                        // Reads parameter 171 for stall detection, except on protocol type 0.
                        if (System.currentTimeMillis() - lastParamQuery >= 350) {
                            if (device.properties.protocolType != 0) {
                                lastParamQuery = System.currentTimeMillis()
                                gimbal.logger.log(3, "\u8bfb\u7cfb\u7edf\u53c2\u6570\u3010171\u3011", tag)
                                requesterProvider.sysParamRequestBuilder.apply {
                                    setRequest(
                                        SysParamGetRequest(
                                            79,
                                            171
                                        )
                                    )
                                    buildAndExecute()
                                }
                            }
                        }
                    }
                }
                // A course angle that barely changes over time is treated as hitting the limit.
                79 -> {
                    //角度长时间无变化时视为已达限位
                    val param = event.data as GimbalParam
                    if (!started) {
                        lastCourseAngle = Float.MAX_VALUE
                        stableCount = 0
                        return
                    }
                    if (param.paramId != 171) {
                        return
                    }
                    if (device.properties.protocolType == 0) {
                        return
                    }
                    if (event.respType != 2) {
                        return
                    }
                    // Zero, or the raw value set by setIgnoreAngle (compared before scaling),
                    // resets the stability count.
                    if (param.value == 0 || param.value == ignoreCourse) {
                        lastCourseAngle = Float.MAX_VALUE
                        stableCount = 0
                        gimbal.logger.log(3, "\u7cfb\u7edf\u53c2\u6570\u3010171\u3011 = ${param.value}, \u7cbe\u5ea6\uff1a0.01, \u5ffd\u7565", tag)
                        return
                    }
                    // The raw value is in hundredths of a degree: 12345 becomes 123.45.
                    val angle: Float = param.value / 100f
                    gimbal.logger.log(3, "\u7cfb\u7edf\u53c2\u6570\u3010171\u3011\u5f53\u524d\u89d2\u5ea6\uff1a$angle, \u4e0a\u6b21\u89d2\u5ea6\uff1a$lastCourseAngle", tag)
                    if (abs(lastCourseAngle - angle) < 2) {
                        stableCount++
                        if (stableCount == 1) {
                            stableStartTime = System.currentTimeMillis()
                        }
                        gimbal.logger.log(5, "\u4e0e\u4e0a\u6b21\u89d2\u5ea6\u76f8\u5dee\u5c0f\u4e8e2\uff0c\u8ba1\u6570\uff1a$stableCount", tag)
                    } else {
                        stableCount = 0
                    }
                    lastCourseAngle = angle
                    // Needs five consecutive stable readings and 2500 ms since the first of them.
                    // With reads at least 350 ms apart, five readings take at least 1400 ms, so
                    // the time limit usually decides. Reports error 3 after stopping.
                    if (stableCount >= 5 && System.currentTimeMillis() - stableStartTime >= 2500) {
                        stop()
                        gimbal.logger.log(6, "\u4e0e\u4e0a\u6b21\u89d2\u5ea6\u76f8\u5dee\u5c0f\u4e8e2\uff0c\u8ba1\u6570\u8d85\u8fc75\u6b21\uff0c\u5e76\u4e14\u4ece\u8ba1\u6570\u8ba1\u65f6\u8d85\u8fc72500\u6beb\u79d2", tag)
                        val callback = callback
                        callback?.onError(3, "\u4e91\u53f0\u5df2\u8fbe\u9650\u4f4d")
                    }
                }
                // A pressed mode key cancels only while moving or preparing.
                44 -> {
                    val state = event.data as KeyState
                    if (state.isModeKeyPressed) {
                        if (!running && !awaitingPrepare) {
                            return
                        }
                        gimbal.logger.log(3, "\u68c0\u6d4b\u5230\u6273\u673a\u952e\u6309\u4e0b\uff0c\u53d6\u6d88\u65cb\u8f6c", tag)
                        stop()
                        callback?.onCancel()
                    }
                }
                // A payload of 1 cancels, again only while moving or preparing.
                99 -> {
                    if (event.data as Int == 1) {
                        if (!running && !awaitingPrepare) {
                            return
                        }
                        gimbal.logger.log(3, "\u6536\u5230\u4e91\u53f0\u5f00\u59cb\u590d\u4f4d\u63a8\u9001\uff0c\u53d6\u6d88\u65cb\u8f6c", tag)
                        stop()
                        callback?.onCancel()
                    }
                }
            }
        }
    }

    override val isRunning: Boolean
        get() = running

    /**
     * Calls no callback itself; each caller reports onCancel, onFinish or onError afterwards as it
     * chooses.
     */
    @Synchronized
    override fun stop() {
        resetState()
        Gimbal.instance.unregisterObserver(this)
        workerHandler?.removeCallbacksAndMessages(null)
        handler.removeCallbacks(timeoutTask)
        thread?.quit()
        thread = null
    }

    /**
     * Ignored while running. Protocol 0 first sends three zero joystick commands, and the
     * parameter reads differ by protocol. The observer is registered after the reads are issued,
     * and responses arrive in onResponse.
     */
    @Synchronized
    override fun prepare() {
        if (running) return
        resetState()
        awaitingPrepare = true
        if (device.properties.protocolType == 0) {
            requesterProvider.pushRequester.controlJoystick(false, 0, 0)
            requesterProvider.pushRequester.controlJoystick(false, 0, 0)
            requesterProvider.pushRequester.controlJoystick(false, 0, 0)
        }
        requesterProvider.generalRequestBuilder.apply {
            if (device.properties.protocolType == 0) {
                addRequest(GetRequest(28))
                addRequest(GetRequest(25))
            } else {
                addRequest(GetRequest(5))
                addRequest(GetRequest(4))
                addRequest(GetRequest(25))
            }
            setCallback(object : GeneralParamsRequesterBuilder.Callback {
                // A failed read runs the timeout at once, which gives error 7 while still waiting.
                override fun onFail(events: List<ResponseEvent>?) = timeoutTask.run()

                override fun onSuccess(responses: List<ResponseEvent>) {
                    val cache = Gimbal.instance.getCache(device)
                    courseInverted = cache.getUserParam(11) == 1
                    pitchInverted = cache.getUserParam(10) == 1
                    // With no cached installation method, mode defaults to 1.
                    mode = cache.installationMethod ?: 1
                    checkPrepared()
                }
            })
            buildAndExecGet()
        }
        gimbal.logger.log(3, "\u521d\u59cb\u5316\uff1a\u8bfb\u53d6\u5b89\u88c5\u65b9\u5f0f\u548c\u662f\u5426\u53cd\u5411", tag)
        Gimbal.instance.registerObserver(this)
        if (device.properties.protocolType != 2) {
            requesterProvider.generalRequestBuilder.apply {
                addRequest(SetRequest(54, 1))
                buildAndExecSet()
            }
        }
        //在八秒后如果这些值还是未得到响应的话，就回调无法准备
        handler.postDelayed(timeoutTask, 8000)
    }

    /**
     * Delay is keepZeroSendingDuration + 1000 measured from the last send. For example, a duration
     * of 2000 with the last send 400 ms ago gives 2600 ms; a negative result is posted with no
     * wait.
     */
    @Synchronized
    override fun reset() {
        stop()
        val t = System.currentTimeMillis() - lastSendTime
        handler.postDelayed(
            keepZeroTask,
            device.properties.joystickControlProperty.keepZeroSendingDuration + 1000 - t
        )
    }

    override fun setCallback(callback: SingleTimeMoveController.Callback?) {
        this.callback = callback
    }

    override fun setIgnoreAngle(course: Int, pitch: Int) {
        ignoreCourse = course
        ignorePitch = pitch
    }

    /**
     * Signed requested amounts: the sign gives the direction and the magnitude gives the degrees
     * to cover.
     */
    private class MoveTarget constructor(var course: Int, var pitch: Int)
}
