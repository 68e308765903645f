/*
 * A Request2 that follows its own write with a delayed query when it is a set request with a
 * payload. send() writes the set packet as usual, then on the Gimbal executor sleeps
 * queryDelayMillisAfterSet and writes payload to the same device under queryTag.
 */
package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class SetRequest2(reqTag: String, device: GimbalDevice, isSet: Boolean, priority: Int = 0) :
    Request2(reqTag, device, isSet, priority) {

    /**
     * Copies the same TaskParams fields as Request2's matching constructor.
     */
    constructor(taskParams: TaskParams, reqTag: String, isSet: Boolean) : this(reqTag, taskParams.device, isSet, taskParams.priority) {
        tag = taskParams.tag
        mode = taskParams.requestId
        option = taskParams.subId
        enabled = taskParams.isResendWhenTimeout
        extras.putAll(taskParams.extras)
    }

    var response: ByteArray? = null
    var queryTag: String = ""
    var payload: ByteArray? = null

    override fun send() {
        super.send()
        if (isSet && payload != null) { // 设置命令就要进行后续的查询命令
            val gimbal = Gimbal.getInstance()
            // The delay runs off the calling thread, so send() returns right after the set packet
            // is written.
            gimbal.executorService.execute {
                Thread.sleep(gimbal.config.queryDelayMillisAfterSet)
                gimbal.writerHolder?.write(queryTag, device, *payload!!)
            }
        }
    }
}
