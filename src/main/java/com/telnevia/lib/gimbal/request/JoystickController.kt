/*
 * Sends gimbal joystick axis commands. When the global config enables auto-ending, a background
 * worker writes zero axes after input stops. send() records the latest device, roll flag and time,
 * clamps both axes and routes the frame by protocol type. With auto-ending on, the first send
 * starts run() on the executor. run() reads the fields that send() updates, so repeated send()
 * calls steer the running worker instead of starting new ones. The worker ends once the keep-zero
 * duration passes with no new send, or when the device leaves connection state 2.
 */
package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.params.JoystickSender
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Only one instance exists: ControllerHolder creates it lazily on the first read of instance, and
 * the constructor is private.
 */
class JoystickController private constructor() : Runnable {
    private var device: GimbalDevice? = null
    private var lastUpdateTime = 0L
    private var roll = false
    @Volatile
    private var running = false
    private var joystickSender: JoystickSender? = null
    private var requestSender: RequestSender? = null
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Counts the zero-axis writes made while roll is set since the last send(). It is compared
     * against keepSendingTimes to limit how many of those writes carry the roll flag.
     */
    private var sentCount = 0

    fun send(device: GimbalDevice?, roll: Boolean, course: Int, pitch: Int) {
        lastUpdateTime = System.currentTimeMillis()
        sentCount = 0
        this.roll = roll
        this.device = device
        if (joystickSender == null) {
            joystickSender = JoystickSender()
        }
        if (requestSender == null) {
            requestSender = RequestSender()
        }
        // Protocol types 1 and 0 go through JoystickSender. Any other type goes through
        // RequestSender, including a null device, whose type is then null.
        val protocolType = device?.properties?.protocolType
        if (protocolType == 1 || protocolType == 0) {
            joystickSender?.send(device, roll, clampAxis(course), clampAxis(pitch))
        } else {
            requestSender?.writeJoystickControl(device, roll, clampAxis(course), clampAxis(pitch))
        }
        synchronized(this) {
            if (!Gimbal.instance.config.isJoystickControlAutoEndingEnabled) {
                return
            }
            if (running) {
                return
            }
            running = true
            executor.execute(this)
        }
    }

    /**
     * Limits an axis to ±255, except under protocol type 0, where any value past ±255 becomes
     * ±450. Example: 300 gives 450 for type 0 and 255 otherwise, while 200 passes through
     * unchanged for both.
     */
    private fun clampAxis(value: Int): Int {
        val properties = device?.properties
        return if (properties != null && properties.protocolType == 0) {
            when {
                value > 255 -> 450
                value < -255 -> -450
                else -> value
            }
        } else {
            when {
                value > 255 -> 255
                value < -255 -> -255
                else -> value
            }
        }
    }

    override fun run() {
        var restarted = false
        try {
            // A null device ends the worker at once, and the finally block then clears running.
            var localDevice: GimbalDevice? = device ?: return
            while (true) {
                if (localDevice == null || localDevice.gimbalConnectionState != 2) break
                if (System.currentTimeMillis() - lastUpdateTime >= localDevice.properties.joystickControlProperty.keepZeroSendingDuration) break
                // After 110 ms with no new send, zero axes are written. The roll flag is true
                // only for the first keepSendingTimes of these, and only if the last send asked
                // for it.
                if (System.currentTimeMillis() - lastUpdateTime > 110) {
                    val keepSendingTimes = localDevice.properties.joystickRollControlProperty.keepSendingTimes
                    if (localDevice.properties.protocolType == 1 || localDevice.properties.protocolType == 0) {
                        joystickSender?.send(localDevice, sentCount < keepSendingTimes && roll, 0, 0)
                    } else {
                        requestSender?.writeJoystickControl(localDevice, sentCount < keepSendingTimes && roll, 0, 0)
                    }
                    if (roll) {
                        sentCount++
                    }
                }
                Thread.sleep(localDevice.properties.joystickControlProperty.transmitFrequency)
                // The device is re-read on each pass, so the worker checks and writes to a device
                // passed to a later send().
                localDevice = device
            }
            // A send() that saw running still set after the loop ended gets a fresh worker here.
            synchronized(this) {
                val current = device
                if (current != null && current.gimbalConnectionState == 2 &&
                    System.currentTimeMillis() - lastUpdateTime < current.properties.joystickControlProperty.keepZeroSendingDuration
                ) {
                    executor.execute(this)
                    restarted = true
                } else {
                    running = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (!restarted) {
                running = false
            }
        }
    }

    companion object {
        val instance: JoystickController
            get() = ControllerHolder.controller
    }

    private object ControllerHolder {
        val controller: JoystickController = JoystickController()
    }
}
