/*
 * Describes one gimbal request: the device, the command key in reqTag, whether it sets or queries,
 * and the packet to write. The TaskParams constructor copies the caller's tag, ids, resend flag
 * and extras onto it, and markStart() and send() stamp startTime and sendTime separately.
 */
package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.util.Objects

open class Request2(val reqTag: String, val device: GimbalDevice, val isSet: Boolean, val priority: Int = 0) {
    constructor(taskParams: TaskParams, reqTag: String, isSet: Boolean) : this(reqTag, taskParams.device, isSet,
        taskParams.priority
    ) {
        tag = taskParams.tag
        mode = taskParams.requestId
        option = taskParams.subId
        enabled = taskParams.isResendWhenTimeout
        extras.putAll(taskParams.extras)
    }

    var startTime = 0L
    var sendTime = 0L
    var packet: ByteArray? = null
    var tag: String? = null
    var mode = 0
    var option = 0
    var enabled = true
    val extras = HashMap<String, Any>()

    override fun equals(other: Any?): Boolean {
        other?.let {
            if (it === this) {
                return true
            }


            if (it is Request2) {
                // contentEquals compares the packet bytes and counts two null packets as equal;
                // priority, mode, option and the time fields take no part.
                return it.tag == tag && it.isSet == isSet && it.reqTag == reqTag && it.packet.contentEquals(packet) && it.device == device
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // tag is left out, and every field used here is also compared by equals, so equal requests
        // always hash alike.
        var result = Objects.hash(isSet, reqTag, device)
        result = 31 * result + (packet?.contentHashCode() ?: 0)
        return result
    }


    fun markStart() {
        startTime = System.currentTimeMillis()
    }

    /**
     * 记录发送时间，并写出数据包
     */
    open fun send() {
        // sendTime is stamped even when packet or writerHolder is null and nothing is written.
        sendTime = System.currentTimeMillis()
        packet?.let { Gimbal.getInstance().writerHolder?.write(reqTag, device, *it) }
    }
}
