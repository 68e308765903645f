/*
 * Wraps the library's auto-move controller behind the router interface: callers queue target
 * angles with addTrackPoints, set a callback, then call start. start binds a controller to the
 * most recent BLE device and hands it the queued points. The controller is built once and rebuilt
 * only when the latest device differs from the one it was built for. Its events are relayed to the
 * stored callback, and next and stop do nothing until a start has created a controller.
 */
package com.telnevia.gimbal.model

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.TargetAngle
import com.telnevia.lib.gimbal.entity.Axis
import com.telnevia.lib.gimbal.extensions.joystick.AutoMoveController
import com.telnevia.router.gimbal.IAutoMoveController

class AutoMoveModel : IAutoMoveController {
    private var device: BleDevice? = null
    private val trackPoints = arrayListOf<TargetAngle>()
    private var autoMoveController: AutoMoveController? = null
    private var callback: IAutoMoveController.Callback? = null

    @Synchronized
    override fun addTrackPoints(axis: Int, angle: Int, needWait: Boolean) {
        // Any axis value that matches neither course nor pitch, including unknown values, becomes
        // ROLL.
        val realAxis = if (axis == Axis.COURSE.value) Axis.COURSE else if (axis == Axis.PITCH.value) Axis.PITCH else Axis.ROLL
        trackPoints.add(TargetAngle(realAxis, angle, needWait))
    }

    @Synchronized
    override fun clearPoints() {
        trackPoints.clear()
    }

    override fun next() {
        autoMoveController?.next()
    }

    override fun setCallback(callback: IAutoMoveController.Callback) {
        this.callback = callback
    }

    @Synchronized
    override fun start() {
        // A running controller keeps its current points, so changes made with addTrackPoints or
        // clearPoints reach it only on a later start.
        if (this.autoMoveController?.isRunning == true) return
        val device = BleManager.getLatestDevice()
        if (this.autoMoveController == null || this.device != device) {
            if (device == null) {
                callback?.onError(0, "设备未连接")
                return
            }
            this.device = device
            val controller = Gimbal.getInstance().controllerFactory.getAutoMoveController(device)
            this.autoMoveController = controller
            // Events are relayed through the callback field as it stands when they fire, so a
            // setCallback after start still applies; onArrive reorders the fields into needWait,
            // axis value, angle.
            controller!!.setCallback(object : AutoMoveController.Callback {
                override fun onArrive(controller: AutoMoveController, angle: TargetAngle) {
                    callback?.onArrive(angle.needWait, angle.axis.value, angle.angle)
                }

                override fun onStart() {
                    callback?.onStart()
                }

                override fun onFinish() {
                    callback?.onFinish()
                }

                override fun onCancel() {
                    callback?.onCancel()
                }

                override fun onError(code: Int, msg: String) {
                    callback?.onError(code, msg)
                }
            })
        }
        this.autoMoveController!!.setTrackPoints(trackPoints)
        this.autoMoveController!!.start()
    }

    override fun stop() {
        this.autoMoveController?.stop()
    }
}
