/*
 * Wraps a DataWriter so that each completed write is also reported to the gimbal's internal
 * observers.
 */
package com.telnevia.lib.gimbal.transport.impl

import androidx.annotation.Keep

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.transport.DataWriter
import com.telnevia.lib.gimbal.transport.GimbalDevice

@Keep
class DataWriterHolder internal constructor(private val gimbal: Gimbal, val writer: DataWriter) {

    /**
     * 发送数据
     */
    fun write(tag: String, device: GimbalDevice?, vararg data: Byte) {
        // With a null device nothing is written and nothing is dispatched.
        if (device != null) {
            // The completion lambda forwards the writer's result, along with the tag, device and
            // bytes, to dispatchDataWrite.
            writer.write(tag, device, data) {
                gimbal.internalObservable.dispatchDataWrite(it, tag, device, data)
            }
        }
    }
}
