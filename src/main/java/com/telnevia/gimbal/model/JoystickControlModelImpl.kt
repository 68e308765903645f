/*
 * Streams joystick commands to one BLE gimbal from a background loop. move stores the latest stick
 * angle and deflection and calls start, which submits run to the executor unless a loop is already
 * running. run resends the command at the device's transmit interval until the loop is paused or
 * stopped, or until more than 10 seconds pass without a move. sendJoystickCommand snaps the angle
 * to one of eight directions and scales the deflection to a device-specific maximum. Once stop is
 * called, the loop never runs again.
 */
package com.telnevia.gimbal.model

import cn.wandersnail.commons.util.Logger
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.request.SetRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2

class JoystickControlModelImpl(private val device: BleDevice) : JoystickControlModel,
    Runnable {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val requesterProvider: RequesterProvider = Gimbal.getInstance()
        .getRequesterProvider(device)
    /**
     * Written by the loop thread and read by start, hence volatile; it is true from when start
     * submits run until run returns.
     */
    @Volatile
    private var running: Boolean = false
    private var stopped: Boolean = false
    private var paused: Boolean = false
    private var rollMode: Boolean = false
    private var moveDegree: Int = 0
    private var moveRadius: Int = 0
    private var totalRadius: Int = 0
    private var lastMoveTime: Long = 0

    init {
        if (device.properties.protocolType == 0) {
            start()
        }
    }

    private fun sendJoystickCommand() {
        // Protocol type 0 scales to 700, and any other type scales to 450.
        val maxValue = (if (device.properties.protocolType == 0) 700 else 450)
        // With the 30-degree threshold, degree 135 falls in DOWN_RIGHT (121 to 150), giving roll =
        // moveRadius and pitch = -moveRadius.
        val direction = getDirection(moveDegree, 30)
        var pitch = 0
        var roll = 0
        if (direction == DIRECTION_RIGHT || direction == DIRECTION_DOWN_RIGHT || direction == DIRECTION_UP_RIGHT) {
            roll = moveRadius
        } else if (direction == DIRECTION_LEFT || direction == DIRECTION_DOWN_LEFT || direction == DIRECTION_UP_LEFT) {
            roll = -moveRadius
        }
        if (direction == DIRECTION_UP || direction == DIRECTION_UP_RIGHT || direction == DIRECTION_UP_LEFT) {
            pitch = moveRadius
        } else if (direction == DIRECTION_DOWN || direction == DIRECTION_DOWN_RIGHT || direction == DIRECTION_DOWN_LEFT) {
            pitch = -moveRadius
        }

        // Both outputs are scaled by maxValue/totalRadius, so pitch 50 of totalRadius 100 on
        // protocol 0 gives 50*700/100 = 350; a totalRadius of 0 yields 0 instead of dividing by
        // zero.
        val course = (if (totalRadius == 0) 0 else pitch * maxValue / totalRadius).toShort()
        val courseReal = (if (totalRadius == 0) 0 else roll * maxValue / totalRadius).toShort()

        Logger.e("20191206", " course :$course , pitch :$courseReal")

        requesterProvider.pushRequester.controlJoystick(rollMode, course.toInt(), courseReal.toInt())
        // A zero command is still sent once, and the loop then exits on its next check.
        if (courseReal.toInt() == 0 && course.toInt() == 0) {
            paused = true
        }
    }

    override fun move(roll: Boolean, degree: Int, moveRadius: Int, totalRadius: Int) {
        rollMode = roll
        this.moveDegree = degree
        this.moveRadius = moveRadius
        this.totalRadius = totalRadius
        // Each move refreshes the 10-second idle timeout that run checks.
        lastMoveTime = System.currentTimeMillis()
        start()
    }

    override fun pause() {
        paused = true
    }

    override fun run() {
        try {
            while (true) {
                synchronized(this) {
                    // running is cleared inside the same lock that start uses, so a concurrent
                    // start either finds the loop still alive or launches a new one after it
                    // exits.
                    if (stopped || paused || System.currentTimeMillis() - lastMoveTime > 10000) {
                        running = false
                        return
                    }
                }

                sendJoystickCommand()

                Thread.sleep(device.properties.joystickControlProperty.transmitFrequency.toLong())
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } finally {
            running = false
        }
    }

    override fun setToInitialPosition() {
        val builder = requesterProvider.generalRequestBuilder
        // 设置云台回到初始位置
        builder.addRequest(SetRequest(55, 2))
        builder.buildAndExecSet()
        if (device.properties.protocolType == 0) {
            start()
        }
    }

    override fun start() {
        // stopped is never reset, so after stop every call to start, move and setToInitialPosition
        // leaves the loop idle.
        if (stopped) return
        paused = false
        synchronized(this) {
            if (!running) {
                running = true
                executor.execute(this)
            }
        }
    }

    override fun stop() {
        stopped = true
    }

    companion object {
        const val DIRECTION_NONE = 0
        const val DIRECTION_RIGHT = 1
        const val DIRECTION_UP = 2
        const val DIRECTION_LEFT = 3
        const val DIRECTION_DOWN = 4
        const val DIRECTION_DOWN_RIGHT = 5
        const val DIRECTION_UP_RIGHT = 6
        const val DIRECTION_DOWN_LEFT = 7
        const val DIRECTION_UP_LEFT = 8


        /**
         * Converts a vector to whole degrees in 0 to 359; for example, dx 0 and dy -1 give atan2 =
         * -90, plus 360 = 270.
         */
        fun getDegree(dx: Float, dy: Float): Int {
            var result = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
            result = result + 360
            return result.toInt() % 360
        }

        /**
         * 根据角度计算方向
         * @param degree 角度
         * @param thresholdDegree 方向的判断阈值，根据八个方向为依据
         * @return 方向值，范围0~8
         */
        fun getDirection(degree: Int, thresholdDegree: Int): Int {
            // Ranges are checked in order, so with threshold 30: 0 to 30 is UP, 31 to 60 UP_RIGHT,
            // 61 to 120 RIGHT, 121 to 150 DOWN_RIGHT, 151 to 210 DOWN, 211 to 240 DOWN_LEFT, 241
            // to 300 LEFT, 301 to 330 UP_LEFT, 331 to 360 UP again, and anything above 360 NONE.
            return when {
                degree <= thresholdDegree -> DIRECTION_UP
                degree <= 90 - thresholdDegree -> DIRECTION_UP_RIGHT
                degree <= 90 + thresholdDegree -> DIRECTION_RIGHT
                degree <= 180 - thresholdDegree -> DIRECTION_DOWN_RIGHT
                degree <= 180 + thresholdDegree -> DIRECTION_DOWN
                degree <= 270 - thresholdDegree -> DIRECTION_DOWN_LEFT
                degree <= 270 + thresholdDegree -> DIRECTION_LEFT
                degree <= 360 - thresholdDegree -> DIRECTION_UP_LEFT
                degree > 360 -> DIRECTION_NONE
                else -> DIRECTION_UP
            }
        }
    }
}
