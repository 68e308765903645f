/*
 * Implements the axis-specific system parameter reads and writes by building a TaskParams and
 * handing it to a RequestSender. Each method acts only when the device exists and reports
 * connection state 2; otherwise it returns without sending or notifying. Writes also attach a copy
 * of the cached system parameters, with the new value overlaid, under the extras key "sysParams".
 * They then send the value as two bytes. The axis index passed to the sender is 0 for course, 1
 * for roll and 2 for pitch, paired with request ids 77, 78 and 79.
 */
package com.telnevia.lib.gimbal.request.params

import android.util.SparseArray
import android.util.SparseIntArray
import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.request.SysParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.TaskParams
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class SysParamsRequester(
    device: GimbalDevice?,
    builder: SysParamsRequesterBuilder
) : AbstractSysParamsRequester(device, builder) {
    private val sender = RequestSender()

    /**
     * 填充系统参数
     * @param taskParams    要发出的任务参数
     * @param requestId     请求ID
     * @param paramId       参数ID
     * @param value         值
     */
    private fun fillSysParams(taskParams: TaskParams, requestId: Int, paramId: Int, value: Int) {
        // The !! relies on callers having checked device for null, as every write method here does
        // before calling.
        val cache = Gimbal.instance.getRealCache(device!!)
        // 要存入任务的参数
        val paramArray = SparseArray<SparseIntArray>()
        for (i in 0 until cache.getSysParams().size()) {
            val paramArray2 = SparseIntArray()
            val key = cache.getSysParams().keyAt(i)
            // 将现有的参数重新存入
            paramArray.put(key, paramArray2)
            val params = cache.getSysParams().valueAt(i)
            for (j in 0 until params.size()) {
                paramArray2.put(params.keyAt(j), params.valueAt(j))
            }
            // The new value is merged only when the cache already has an entry for this requestId.
            // For example, cache {77:{5:10}} with a course write of param 5 to 20 yields
            // {77:{5:20}}, while an empty cache yields an empty map.
            if (key == requestId) {
                paramArray2.put(paramId, value)
            }
        }
        taskParams.extras.put("sysParams", paramArray)
    }

    /**
     * 写系统参数-航向轴
     */
    override fun writeCourseSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        // Connection state 2 is the only one that lets a write proceed; any other state drops the
        // call silently.
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 77, paramId, priority, resendWhenTimeout)
            fillSysParams(taskParams, 77, paramId, value)
            // The value goes out as a 2-byte array after fillSysParams has run. It is sent with
            // axis index 0 and the constant 31 alongside paramId.
            val valueBytes = MathUtils.numberToBytes(false, value.toLong(), 2)
            sender.sendSetIndexed(taskParams, 0, 31, paramId, *valueBytes)
        }
    }

    /**
     * 读系统参数-航向轴
     */
    override fun readCourseSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 77, paramId, priority, resendWhenTimeout)
            sender.sendIndexed(taskParams, 0, 31, paramId)
        }
    }

    /**
     * 写系统参数-俯仰轴
     */
    override fun writePitchSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 79, paramId, priority, resendWhenTimeout)
            fillSysParams(taskParams, 79, paramId, value)
            val valueBytes = MathUtils.numberToBytes(false, value.toLong(), 2)
            sender.sendSetIndexed(taskParams, 2, 31, paramId, *valueBytes)
        }
    }

    /**
     * 读系统参数-俯仰轴
     */
    override fun readPitchSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 79, paramId, priority, resendWhenTimeout)
            sender.sendIndexed(taskParams, 2, 31, paramId)
        }
    }

    /**
     * 写系统参数-横滚轴
     */
    override fun writeRollSystemParams(tag: String?, paramId: Int, value: Int, resendWhenTimeout: Boolean, priority: Int) {
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 78, paramId, priority, resendWhenTimeout)
            fillSysParams(taskParams, 78, paramId, value)
            val valueBytes = MathUtils.numberToBytes(false, value.toLong(), 2)
            sender.sendSetIndexed(taskParams, 1, 31, paramId, *valueBytes)
        }
    }

    /**
     * 读系统参数-横滚轴
     */
    override fun readRollSystemParams(tag: String?, paramId: Int, resendWhenTimeout: Boolean, priority: Int) {
        if (device != null && device.getGimbalConnectionState() == 2) {
            val taskParams = TaskParams(tag, device, 78, paramId, priority, resendWhenTimeout)
            sender.sendIndexed(taskParams, 1, 31, paramId)
        }
    }

}
