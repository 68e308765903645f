/*
 * Routes a single system-parameter request from a SysParamsRequestBuilder to one of six
 * axis-specific read or write hooks. The request's requestId picks the axis: 77 for course, 78 for
 * roll and 79 for pitch. The isSet flag decides which exec method acts, so execGet handles only
 * reads and execSet only writes. Any other requestId, a missing request or a different builder
 * type does nothing.
 */
package com.telnevia.lib.gimbal.request.params

import com.telnevia.lib.gimbal.request.SysParamsRequesterBuilder
import com.telnevia.lib.gimbal.transport.GimbalDevice

// 系统参数请求器
internal abstract class AbstractSysParamsRequester(
    device: GimbalDevice?,
    builder: SysParamsRequesterBuilder
) : BaseParamsRequester(device, builder) {

    /**
     * The defaults (resend on timeout, priority 0) apply only when a caller omits the last two
     * arguments. The exec methods below always pass the builder's own values.
     */
    protected abstract fun writeCourseSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)
    protected abstract fun readCourseSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)
    protected abstract fun writePitchSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)
    protected abstract fun readPitchSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)
    protected abstract fun writeRollSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)
    protected abstract fun readRollSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean = true, priority: Int = 0)

    override fun execGet() {
        val builder = builder as? SysParamsRequestBuilder
        if (builder != null && builder.request != null) {
            val sysRequest = builder.request!!
            if (!sysRequest.isSet) {
                when (sysRequest.requestId) {
                    77 -> readCourseSystemParams(builder.tag, sysRequest.paramId, builder.resendWhenTimeout, builder.priority)
                    78 -> readRollSystemParams(builder.tag, sysRequest.paramId, builder.resendWhenTimeout, builder.priority)
                    79 -> readPitchSystemParams(builder.tag, sysRequest.paramId, builder.resendWhenTimeout, builder.priority)
                }
            }
        }
    }

    override fun execSet() {
        val builder = builder as? SysParamsRequestBuilder
        if (builder != null && builder.request != null) {
            val sysRequest = builder.request!!
            if (sysRequest.isSet) {
                // The set value must be an Int. Any other boxed type makes this cast throw before
                // any write hook runs.
                val value = sysRequest.value as Int
                when (sysRequest.requestId) {
                    77 -> writeCourseSystemParams(builder.tag, sysRequest.paramId, value, builder.resendWhenTimeout, builder.priority)
                    78 -> writeRollSystemParams(builder.tag, sysRequest.paramId, value, builder.resendWhenTimeout, builder.priority)
                    79 -> writePitchSystemParams(builder.tag, sysRequest.paramId, value, builder.resendWhenTimeout, builder.priority)
                }
            }
        }
    }
}
