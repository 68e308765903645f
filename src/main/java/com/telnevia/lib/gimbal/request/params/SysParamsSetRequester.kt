/*
 * Reads and writes per-axis system parameters by handing raw frames to a CommandSender. Course,
 * roll and pitch each pair a fixed code with a header prefix: 0x4D with "A5 5A 00", 0x4E with "A5
 * 5A 01" and 0x4F with "A5 5A 02". Writes use the header ending in 08, and reads use the one
 * ending in 06.
 */
package com.telnevia.lib.gimbal.request.params

import cn.wandersnail.commons.util.MathUtils

import com.telnevia.lib.gimbal.request.SysParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class SysParamsSetRequester(
    device: GimbalDevice?,
    builder: SysParamsRequesterBuilder
) : AbstractSysParamsRequester(device, builder) {
    private val sender = CommandSender()

    /**
     * The value is turned into two bytes by MathUtils.numberToBytes with its first flag false. The
     * frame then carries paramId, a zero, bytes[0] and bytes[1] in that order.
     */
    override fun writeCourseSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        val bytes = MathUtils.numberToBytes(false, value.toLong(), 2)
        sender.sendValue(resendWhenTimeout, priority, device, tag, 0x4D, paramId, "A5 5A 00 08", paramId, 0, bytes[0], bytes[1])
    }

    override fun readCourseSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        // Only the low byte of paramId is sent: toByte keeps 8 bits, so an id of 260 goes out as
        // 4.
        sender.sendBytes(resendWhenTimeout, priority, device, tag, 0x4D, paramId, "A5 5A 00 06", paramId.toByte())
    }

    override fun writePitchSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        val bytes = MathUtils.numberToBytes(false, value.toLong(), 2)
        sender.sendValue(resendWhenTimeout, priority, device, tag, 0x4F, paramId, "A5 5A 02 08", paramId, 0, bytes[0], bytes[1])
    }

    override fun readPitchSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        sender.sendBytes(resendWhenTimeout, priority, device, tag, 0x4F, paramId, "A5 5A 02 06", paramId.toByte())
    }

    override fun writeRollSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        val bytes = MathUtils.numberToBytes(false, value.toLong(), 2)
        sender.sendValue(resendWhenTimeout, priority, device, tag, 0x4E, paramId, "A5 5A 01 08", paramId, 0, bytes[0], bytes[1])
    }

    override fun readRollSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        sender.sendBytes(resendWhenTimeout, priority, device, tag, 0x4E, paramId, "A5 5A 01 06", paramId.toByte())
    }
}
