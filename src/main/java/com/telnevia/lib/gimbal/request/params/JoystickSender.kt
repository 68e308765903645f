package com.telnevia.lib.gimbal.request.params

import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.protocol.GimbalProtocol.CommandStrings
import com.telnevia.lib.gimbal.transport.GimbalDevice

/**
 * Protocol 0/1 counterpart of RequestSender.writeJoystickControl. Each value goes, as a
 * little-endian 16-bit speed, to its axis' header: course to axis 0, or to the roll axis 1 while
 * roll is flagged, and pitch to axis 2. Not queued, no reply awaited.
 */
class JoystickSender {
    private val sender = CommandSender()

    fun send(device: GimbalDevice?, roll: Boolean, course: Int, pitch: Int) {
        val courseCmd = if (roll) CommandStrings.cmdA55A0105 else CommandStrings.cmdA55A0005
        sender.send(1, device, courseCmd, null, *MathUtils.numberToBytes(false, course.toLong(), 2))
        sender.send(1, device, CommandStrings.cmdA55A0205, null, *MathUtils.numberToBytes(false, pitch.toLong(), 2))
    }
}
