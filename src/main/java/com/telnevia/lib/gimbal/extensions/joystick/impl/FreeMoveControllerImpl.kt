/*
 * Gives manual joystick control of one gimbal. initialize only reports whether the parameter reads
 * succeeded; it requires connection state 2 and reads 28 for protocol type 0, otherwise 5 and 4.
 * move flips the signs of the course and pitch values from cached user parameters before it pushes
 * a joystick command. reset sends set request 55 with value 2. The reverse flag is only stored and
 * returned.
 */
package com.telnevia.lib.gimbal.extensions.joystick.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.callback.BoolCallback
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.extensions.joystick.FreeMoveController
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice

class FreeMoveControllerImpl(device: GimbalDevice) : GimbalJoystickBase(device),
    FreeMoveController {

    private var reverseEnabled: Boolean = true

    override fun initialize(callback: BoolCallback) {
        // Not connected fails at once without sending anything.
        if (device.gimbalConnectionState != 2) {
            callback.onCall(false)
        } else {
            requesterProvider.generalRequestBuilder.apply {
                if (device.properties.protocolType == 0) {
                    addRequest(GetRequest(28))
                } else {
                    addRequest(GetRequest(5))
                    addRequest(GetRequest(4))
                }
                setCallback(InitializeCallback(callback))
            }.buildAndExecGet()
        }
    }

    override fun isReverseEnabled(): Boolean {
        return reverseEnabled
    }

    override fun move(roll: Boolean, course: Int, pitch: Int) {
        if (device.gimbalConnectionState == 2) {
            var bCourse = course
            var bPitch = pitch
            Gimbal.getInstance().getCache(device).apply {
                val courseValue = getUserParam(11)
                val pitchValue = getUserParam(10)
                // Course is negated when user parameter 11 is missing or positive, e.g. course 30
                // with parameter 1 becomes -30, while with parameter 0 it stays 30.
                if (courseValue != null) {
                    if (courseValue > 0) {
                        bCourse = -bCourse
                    }
                } else {
                    bCourse = -bCourse
                }
                // Pitch follows the same rule with user parameter 10.
                if (pitchValue != null) {
                    if (pitchValue > 0) {
                        bPitch = -bPitch
                    }
                } else {
                    bPitch = -bPitch
                }
            }
            requesterProvider.apply {
                pushRequester.controlJoystick(roll, bCourse, bPitch)
            }
        }
    }

    override fun reset() {
        requesterProvider.generalRequestBuilder.apply {
            addRequest(SetRequest(55, 2))
        }.buildAndExecSet()
    }

    override fun setReverseEnabled(enabled: Boolean) {
        this.reverseEnabled = enabled
    }

    /**
     * Response contents are not read; only success or failure reaches the BoolCallback.
     */
    class InitializeCallback(private val callback: BoolCallback) : GeneralParamsRequesterBuilder.Callback {
        override fun onFail(responses: MutableList<ResponseEvent>?) {
            callback.onCall(false)
        }

        override fun onSuccess(responses: MutableList<ResponseEvent>) {
            callback.onCall(true)
        }
    }
}
