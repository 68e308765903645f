/*
 * Holds, for one device, a main-looper handler for posting work, plus the Gimbal singleton and
 * that device's requester provider, looked up at construction.
 */
package com.telnevia.lib.gimbal.extensions.joystick.impl

import android.os.Handler
import android.os.Looper
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.transport.GimbalDevice

abstract class GimbalJoystickBase(protected val device: GimbalDevice) {
    protected val handler: Handler = Handler(Looper.getMainLooper())
    protected val requesterProvider: RequesterProvider = Gimbal.getInstance().getRequesterProvider(device)
    protected val gimbal: Gimbal = Gimbal.getInstance()
}
