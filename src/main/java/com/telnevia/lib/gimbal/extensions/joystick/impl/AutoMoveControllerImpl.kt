/*
 * Drives a gimbal through a list of target angles one at a time, and confirms each step by reading
 * back the axis parameter. start() sends a reset, registers for response events, reads the install
 * mode and arms an 8-second timeout. Each state response (request 48) then triggers reads of the
 * course axis and then the pitch axis, until both sit near their home values and the follow mode
 * is 1; only then does the queue start. next() pops a target and writes it, onResponse watches the
 * readings for arrival or a stalled value, and shutdown() clears the run state, unregisters and
 * can send the reset again. Run state is changed inside handler posts and in onResponse, which is
 * delivered on the main thread.
 */
package com.telnevia.lib.gimbal.extensions.joystick.impl

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.KeyState
import com.telnevia.lib.gimbal.data.TargetAngle
import com.telnevia.lib.gimbal.entity.Axis
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.request.SysParamGetRequest
import com.telnevia.lib.gimbal.request.SysParamSetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.absoluteValue

class AutoMoveControllerImpl(device: GimbalDevice) : GimbalJoystickBase(device), AutoMoveController,
    GimbalEventObserver {
    companion object {
        const val PITCH_PARAM_ID = 0xA5
        const val COURSE_PARAM_ID = 0xAB
    }

    private var callback: AutoMoveController.Callback? = null
    private var running = false
    /**
     * Consecutive failures, shared by install-mode reads and target writes; the third in a row
     * ends the run with an error. It is zeroed on success and by resetState.
     */
    private var failCount = 0
    /**
     * The target being moved to. It is null before the queue starts and between targets, and while
     * it is null, read-backs and write replies are ignored.
     */
    private var currentTarget: TargetAngle? = null
    /**
     * Time of the last parameter read, used to send at most one read per 300 ms of state
     * responses.
     */
    private var lastQueryTime = 0L
    /**
     * True from start() until startWhenReady succeeds; the timeout task only acts while it is set.
     */
    private var initializing = false
    private var courseReady = false
    private var pitchReady = false
    /**
     * Last read-back value, compared with the next one to count repeats for stall detection.
     */
    private var lastValue: Int? = null
    private var stuckCount = 0
    private var stuckStartTime = 0L //停滞的起始时间
    /**
     * Once any reading reaches 800 in magnitude, stall detection is off for the rest of the run.
     */
    private var largeValueSeen = false
    private var resetWhenOver = true
    /**
     * The points as the caller gave them. They are kept across runs and copied into pendingQueue,
     * with pitch converted, each time the install mode is read.
     */
    private var trackPoints = arrayListOf<TargetAngle>()
    private val pendingQueue = ConcurrentLinkedQueue<TargetAngle>()

    //跟随模式
    private var followMode = -1

    //安装方式
    private var installMode = -1

    override fun isRunning(): Boolean {
        return running
    }

    /**
     * Posted to the handler, so it can be called from inside callbacks. It does nothing before
     * initialization finishes or after a shutdown. An empty queue ends the run with onFinish, and
     * a caller holding at a needWait target resumes by calling this.
     */
    override fun next() {
        handler.post {
            if (running && !initializing) {
                if (!pendingQueue.isEmpty()) {
                    currentTarget = pendingQueue.remove()
                    sendTargetAngle()
                } else {
                    shutdown()
                    callback?.onFinish()
                }
            }
        }
    }

    private fun startWhenReady() {
        // The four conditions come from separate responses that can arrive in any order, so each
        // handler calls this and only the last one to complete starts the run.
        if (courseReady && pitchReady && installMode != -1 && followMode == 1) {
            initializing = false
            handler.removeCallbacks(timeoutTask)
            callback?.onStart()
            next()
        }
    }

    private fun onTargetArrived() {
        // The target is cleared before onArrive, so read-backs arriving while the caller waits are
        // ignored. Targets with needWait leave progress to an explicit next().
        val target = currentTarget!!
        currentTarget = null
        callback?.onArrive(this, target)
        if (!target.needWait) {
            next()
        }
    }

    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onResponse(event: ResponseEvent) {
        // Responses for other devices are ignored.
        if (device != event.device) {
            return
        }
        when (event.requestId) {
            48 -> {
                if (!running) return
                var state = event.data as GimbalState
                // followMode is latched only on a value of 1. While it is still -1, any reported
                // mode keeps polling; once it is latched, a state reporting another mode cancels
                // the run.
                if (followMode == -1 && state.followMode == 1) {
                    followMode = state.followMode
                }
                if (followMode == -1 || state.followMode == 1) {
                    //补发参数监听
                    if ((System.currentTimeMillis() - lastQueryTime) >= 300) {
                        lastQueryTime = System.currentTimeMillis()
                        requesterProvider.sysParamRequestBuilder.apply {
                            val target = currentTarget
                            setRequest(
                                if (target != null) {
                                    when (target.axis) {
                                        Axis.COURSE -> SysParamGetRequest(79, COURSE_PARAM_ID)
                                        Axis.PITCH -> SysParamGetRequest(79, PITCH_PARAM_ID)
                                        else -> return
                                    }
                                } else if (initializing) {
                                    if (!courseReady) {
                                        SysParamGetRequest(79, COURSE_PARAM_ID)
                                    } else if (!pitchReady) {
                                        SysParamGetRequest(79, PITCH_PARAM_ID)
                                    } else {
                                        return
                                    }
                                } else {
                                    return
                                }
                            )
                            buildAndExecute()
                        }
                    }
                } else {
                    shutdown()
                    callback?.onCancel()
                }
            }
            44 -> {
                // Pressing the mode key while a run is active cancels it.
                val keyState = event.data as KeyState
                if (keyState.isModeKeyPressed && running) {
                    shutdown()
                    callback?.onCancel()
                }
            }
            25 -> {
                // Only the first successful install-mode answer during initialization is used;
                // later ones are ignored.
                if (installMode == -1 && initializing) {
                    if (event.result) {
                        failCount = 0
                        installMode = event.data as Int
                        for (i in trackPoints) {
                            //俯仰角需按安装方式换算
                            if (i.axis == Axis.PITCH) {
                                // For install mode 0 the pitch is negated, so 30 becomes -30.
                                // Otherwise it moves 180 toward the opposite sign: 30 gives 30 -
                                // 1*180 = -150, -30 gives -30 + 180 = 150, and 0 gives 180.
                                if (installMode == 0) {
                                    pendingQueue += TargetAngle(i.axis, -i.angle, i.needWait)
                                } else {
                                    pendingQueue += TargetAngle(
                                        i.axis,
                                        if (i.angle == 0) 180 else i.angle - i.angle.absoluteValue / i.angle * 180,
                                        i.needWait
                                    )
                                }
                            } else {
                                pendingQueue.add(i)
                            }
                        }
                        startWhenReady()
                    } else {
                        // A failed read is retried at once; the third failure in a row ends the
                        // run with error 1.
                        failCount++
                        if (failCount >= 3) {
                            shutdown()
                            callback?.onError(
                                1,
                                "安装方式读取失败次数达到限制"
                            )
                            return
                        }
                        requesterProvider.generalRequestBuilder.apply {
                            addRequest(GetRequest(25))
                            buildAndExecGet()
                        }
                    }
                }
            }
            79 -> {
                val param = event.data as GimbalParam
                // Only the two axis parameters matter, and only while running.
                if (!running || (param.paramId != COURSE_PARAM_ID && param.paramId != PITCH_PARAM_ID)) {
                    return
                }
                // respType 1 is handled as the reply to a write from sendTargetAngle; any other
                // type is handled as a read-back.
                if (event.respType == 1) {
                    if (currentTarget == null) return
                    //返回
                    if (event.result) {
                        failCount = 0
                    } else {
                        // A rejected write is sent again; three failures in a row end the run with
                        // error 2.
                        failCount++
                        if (failCount >= 3) {
                            shutdown()
                            callback?.onError(
                                2,
                                "目标角度设置失败次数达到限制"
                            )
                            return
                        }
                        sendTargetAngle()
                    }
                } else {
                    //监听
                    if (event.result) {
                        //如果初始化中
                        if (initializing) {
                            // Course is ready within 50 raw units of zero. Pitch is ready within
                            // 50 of zero for install mode 0, or within 50 of ±18000 for install
                            // mode 1, so -17960 passes. Under any other install mode pitch never
                            // becomes ready, and the timeout ends the run.
                            if (param.paramId == COURSE_PARAM_ID) {
                                if (Math.abs(param.value) <= 50) {
                                    courseReady = true
                                }
                            } else {
                                if ((installMode == 0 && Math.abs(param.value) <= 50)
                                    || (installMode == 1 && Math.abs(18000 - Math.abs(param.value)) <= 50)) {
                                    pitchReady = true
                                }
                            }
                            startWhenReady()
                        } else {
                            val target = currentTarget ?: return
                            if ((param.paramId == COURSE_PARAM_ID && target.axis == Axis.COURSE)
                                || (param.paramId == PITCH_PARAM_ID && target.axis == Axis.PITCH)
                            ) {
                                // Raw values are the angle times 100, and arrival allows less than
                                // 1 either side, wrapping at 360. A reading of 35950 is 359.5;
                                // against target 0 the diff is 359.5, and 360 - 359.5 = 0.5 counts
                                // as arrived.
                                val angle = param.value / 100f
                                val diff = Math.abs(angle - target.angle) % 360
                                if (diff < 1 || 360 - diff < 1) {
                                    //已到目标角度
                                    onTargetArrived()
                                }
                                val value = param.value
                                if (Math.abs(value) >= 800) {
                                    largeValueSeen = true
                                }
                                //不存在值大于这个值的情况时，表示可能卡住了
                                if (!largeValueSeen) {
                                    // The first repeated reading starts a stall timer. More than
                                    // five repeats spanning over 2500 ms end the run with error 4,
                                    // and any change resets the count.
                                    if (lastValue != null && lastValue == value) {
                                        if (++stuckCount == 1) {
                                            stuckStartTime = System.currentTimeMillis()
                                        } else {
                                            if (stuckCount > 5 && System.currentTimeMillis() - stuckStartTime > 2500) {
                                                //卡住了
                                                shutdown()
                                                callback?.onError(
                                                    4,
                                                    "该云台貌似不支持"
                                                )
                                            }
                                        }
                                    } else {
                                        stuckCount = 0
                                    }
                                    lastValue = value
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a run from any path: it clears run state, stops listening and cancels the timeout. The
     * reset goes out 500 ms later only when resetWhenOver is set. Callers send their own callback
     * afterwards.
     */
    private fun shutdown() {
        running = false
        resetState()
        Gimbal.instance.unregisterObserver(this)
        handler.removeCallbacks(timeoutTask)
        if (resetWhenOver) {
            handler.postDelayed({
                reset()
            }, 500)
        }
    }

    /**
     * Clears the per-run fields; running, the callback, trackPoints and resetWhenOver are left to
     * their own setters.
     */
    private fun resetState() {
        followMode = -1
        installMode = -1
        pendingQueue.clear()
        failCount = 0
        initializing = false
        currentTarget = null
        courseReady = false
        pitchReady = false
        lastValue = null
        stuckCount = 0
        largeValueSeen = false
    }

    /**
     * Writes the current target, times 100, to the matching axis parameter, so 45 becomes 4500. A
     * target on any other axis sends nothing. currentTarget must be set.
     */
    private fun sendTargetAngle() {
        if (!running) {
            return
        }
        requesterProvider.sysParamRequestBuilder.apply {
            setRequest(
                when (currentTarget!!.axis) {
                    Axis.COURSE -> SysParamSetRequest(
                        79,
                        COURSE_PARAM_ID,
                        currentTarget!!.angle * 100
                    )
                    Axis.PITCH -> SysParamSetRequest(
                        79,
                        PITCH_PARAM_ID,
                        currentTarget!!.angle * 100
                    )
                    else -> return
                }
            )
            buildAndExecute()
        }
    }

    /**
     * Armed for 8000 ms by start() and cancelled by startWhenReady or shutdown; it reports error 7
     * only if initialization is still pending.
     */
    private val timeoutTask = object : Runnable {
        override fun run() {
            if (initializing) {
                shutdown()
                callback?.onError(7, "初始化失败，读取必须参数超时")
            }
        }
    }

    /**
     * Sent at start and, if enabled, after a run ends; it expects no response and is sent twice.
     */
    private fun reset() {
        // 控制复位的命令
        requesterProvider.generalRequestBuilder.apply {
            addRequest(SetRequest(55, 2))
            setNoResponseCmdSendTimes(2)
            buildAndExecSet()
        }
    }

    override fun setCallback(callback: AutoMoveController.Callback?) {
        this.callback = callback
    }

    override fun setResetWhenOver(reset: Boolean) {
        resetWhenOver = reset
    }

    /**
     * Ignored while a run is active, so the queue built at start is not affected.
     */
    override fun setTrackPoints(targetAngles: List<TargetAngle>) {
        if (!running) {
            trackPoints.clear()
            trackPoints.addAll(targetAngles)
        }
    }

    /**
     * Validation errors are reported through the callback without starting, and a start while
     * already running is ignored. The reset goes out before the observer is registered, and
     * resetState runs after registration so the run begins from clean flags.
     */
    override fun start() {
        handler.post {
            if (trackPoints.isEmpty()) {
                callback?.onError(7, "未设置需移动到的角度")
                return@post
            }
            if (device.gimbalConnectionState != 2) {
                callback?.onError(0, "设备未连接")
                return@post
            }
            if (device.properties.protocolType == 0) {
                callback?.onError(4, "该云台不支持")
                return@post
            }
            if (!running) {
                reset()
                running = true
                Gimbal.instance.registerObserver(this)
                resetState()
                initializing = true
                //读取安装方式
                requesterProvider.generalRequestBuilder.apply {
                    addRequest(GetRequest(25))
                    buildAndExecGet()
                }
                handler.postDelayed(timeoutTask, 8000)
            }
        }
    }

    /**
     * Stops without calling any callback; the reset follows if enabled.
     */
    override fun stop() {
        handler.post {
            shutdown()
        }
    }
}
