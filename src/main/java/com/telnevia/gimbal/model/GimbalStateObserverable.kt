/*
 * Relays gimbal and BLE events from the library to the app's list of GimbalStateObserver
 * instances. It is a process-wide singleton: register hooks it into Gimbal, and release unhooks it
 * and clears the list. Connection changes arrive through onConnectionStateChanged and
 * onNotificationChanged and are reduced to 0, 1 for connecting, or 2 for connected, which is sent
 * only once notifications are enabled. onResponse dispatches decoded responses by request id to
 * specific observer callbacks. Every fan-out iterates a copy of the list taken under its lock.
 */
package com.telnevia.gimbal.model

import android.os.Handler
import android.os.Looper
import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.gimbal.GimbalModule
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.data.KeyClick
import com.telnevia.lib.gimbal.data.KeyFunction
import com.telnevia.lib.gimbal.data.ZoomState
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.router.gimbal.GimbalStateObserver
import kotlin.math.abs

/**
 * 云台状态观察者
 */
class GimbalStateObserverable : EventObserver, GimbalEventObserver {
    companion object {
        fun getInstance(): GimbalStateObserverable = InstanceHolder.instance
    }

    private val observers = arrayListOf<GimbalStateObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The holder object defers creating the instance until getInstance first reads it, and the JVM
     * initialises it exactly once.
     */
    private object InstanceHolder {
        val instance = GimbalStateObserverable()
    }

    /**
     * Posted to the main looper so that a newly added observer receives the current connection
     * state along with the device's model, officialModel and protocolType.
     */
    private class ConnectionNotifier(
        private val observer: GimbalStateObserver,
        private val device: BleDevice,
        private val state: Int
    ) : Runnable {
        override fun run() {
            observer.onBleConnectionChange(
                device.properties.model,
                device.properties.officialModel,
                device.properties.protocolType, state
            )
        }
    }

    /**
     * Copies the list under the observers lock; the notify methods then call observers outside the
     * lock, so a callback that calls addObserver or removeObserver does not change the array being
     * iterated.
     */
    private fun snapshotObservers(): Array<GimbalStateObserver> = synchronized(observers) {
        observers.toTypedArray()
    }

    private fun notifyMenuItemSelected(value: Int) {
        snapshotObservers().forEach { it.onMenuItemSelected(value) }
    }

    private fun notifyAdjustParam(dir: Int, step: Int) {
        snapshotObservers().forEach { it.onAdjustParam(dir, step) }
    }

    private fun notifyGimbalState(state: GimbalState) {
        snapshotObservers().forEach {
            it.onGimbalState(
                state.followMode, state.courseAngle, state.rollAngle, state.pitchAngle,
                state.batLevel
            )
        }
    }

    private fun notifyZoom(state: ZoomState) {
        snapshotObservers().forEach { it.onZoom(state.type, state.speed) }
    }

    private fun notifyContinueShooting(state: Boolean) {
        snapshotObservers().forEach { it.onContinueShooting(state) }
    }

    private fun notifyJoystick(angle: Int, length: Int) {
        snapshotObservers().forEach { it.onJoystick(angle, length) }
    }

    /**
     * isConnecting is checked before isConnected, so a device reporting both counts as 1; when
     * there is no latest device, nothing is posted.
     */
    private fun postCurrentState(observer: GimbalStateObserver) {
        val device = BleManager.getLatestDevice() ?: return
        val state = when {
            device.isConnecting -> 1
            device.isConnected -> 2
            else -> 0
        }
        mainHandler.post(ConnectionNotifier(observer, device, state))
    }

    private fun notifyLockObjectCenter() {
        snapshotObservers().forEach { it.onLockObjectCenter() }
    }

    private fun notifyMenuClick() {
        snapshotObservers().forEach { it.onMenuClick() }
    }

    private fun notifyPhotoKeyDown() {
        snapshotObservers().forEach { it.onPhotoKeyDown() }
    }


    private fun notifySwitchCamera() {
        snapshotObservers().forEach { it.onSwitchCamera() }
    }

    private fun notifySwitchCameraMode() {
        snapshotObservers().forEach { it.onSwitchCameraMode() }
    }

    private fun notifySwitchCameraParamSetting() {
        snapshotObservers().forEach { it.onSwitchCameraParamSetting() }
    }

    private fun notifyVideoKeyDown() {
        snapshotObservers().forEach { it.onVideoKeyDown() }
    }

    private fun notifySmartFollow() {
        snapshotObservers().forEach { it.onSmartFollow() }
    }

    /**
     * Clears the observers before unregistering from Gimbal; register must be called again to
     * receive events afterwards.
     */
    fun release() {
        synchronized(observers) {
            observers.clear()
        }
        Gimbal.getInstance().unregisterObserver(this)
    }

    fun addObserver(observer: GimbalStateObserver) {
        synchronized(observers) {
            // Duplicates are ignored, so an observer added twice gets no second state post, and
            // removeObserver removes at most one entry.
            if (!observers.contains(observer)) {
                observers.add(observer)
                postCurrentState(observer)
            }
        }
    }

    fun register() {
        Gimbal.getInstance().registerObserver(this)
    }

    fun removeObserver(observer: GimbalStateObserver) {
        synchronized(observers) {
            observers.indexOf(observer).takeIf { it != -1 }?.let { observers.removeAt(it) }
        }
    }

    @RunOn(ThreadMode.MAIN)
    @Observe
    override fun onConnectionStateChanged(device: Device) {
        device as BleDevice
        val properties = device.properties
        // Only CONNECTING maps to 1. Every other state is reported as 0, except
        // SERVICE_DISCOVERED, which is left to onNotificationChanged.
        when (device.connectionState) {
            ConnectionState.SERVICE_DISCOVERED -> { // 已连接状态在通知开启后再通知
            }
            else -> snapshotObservers().forEach {
                it.onBleConnectionChange(
                    properties.model,
                    properties.officialModel,
                    properties.protocolType,
                    if (ConnectionState.CONNECTING == device.connectionState) 1 else 0
                )
            }
        }
    }

    @RunOn(ThreadMode.MAIN)
    @Observe
    override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
        // Disabled notifications send nothing; enabling them turns on the app status pusher before
        // observers receive state 2.
        if (isEnabled) {
            // 通知服务已开启，此时通知已连接
            GimbalModule.getInstance().appStatusPusher.setPushEnabled(true)
            val device = request.device as BleDevice
            val properties = device.properties
            snapshotObservers().forEach {
                it.onBleConnectionChange(
                    properties.model,
                    properties.officialModel,
                    properties.protocolType, 2
                )
            }
        }
    }

    @RunOn(ThreadMode.MAIN)
    @Observe
    override fun onResponse(event: ResponseEvent) {
        when (event.requestId) {
            39 -> notifySwitchCamera()
            40 -> notifyZoom(event.data as ZoomState)
            47 -> {
                // For key clicks, type 0 splits by long press into the video or photo key, types 1
                // and 4 fire only on a short click, and other types are ignored.
                val click = event.data as KeyClick?
                when (click!!.type) {
                    0 -> if (click.isLongClick) notifyVideoKeyDown() else notifyPhotoKeyDown()
                    1 -> if (!click.isLongClick) notifySwitchCameraParamSetting()
                    4 -> if (!click.isLongClick) notifySwitchCameraMode()
                }
            }
            48 -> notifyGimbalState(event.data as GimbalState)
            89 -> {
                val function = event.data as KeyFunction
                val value = function.value
                when (function.type) {
                    // 菜单项选择
                    Int.MAX_VALUE - 1 -> notifyMenuItemSelected(value)
                    0 -> notifyPhotoKeyDown()
                    1 -> notifyVideoKeyDown()
                    2 -> notifySwitchCameraMode()
                    3 -> notifySwitchCamera()
                    4 -> notifySwitchCameraParamSetting()
                    5 -> {
                        event.device.properties.model
                        // The direction is the sign of value, and the step is abs(value)/50, or -1
                        // when value is 0, 1 or -1. For example, value 120 gives (1, 2), value -1
                        // gives (-1, -1) and value 30 gives (1, 0).
                        notifyAdjustParam(
                            when {
                                value > 0 -> 1
                                value < 0 -> -1
                                else -> 0
                            }, when {
                                abs(value) != 1 && value != 0 -> abs(value) / 50
                                else -> -1
                            }
                        )
                    }
                    6 -> notifyMenuClick()
                    // The joystick payload is read from the first two origin entries, as angle
                    // then length.
                    7 -> notifyJoystick(function.origin[0], function.origin[1])
                    9 -> notifyContinueShooting(value == 1)
                    10 -> notifySmartFollow()
                    11 -> notifyLockObjectCenter()
                }
            }
            // Any payload other than 1 disables pushing.
            102 -> GimbalModule.getInstance().appStatusPusher.setPushEnabled(event.data == 1)
        }
    }
}
