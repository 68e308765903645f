/*
 * Encodes motion, app status and camera mode pushes as raw byte payloads. Each payload is written
 * through one shared RequestSender with writeCommand0.
 */
package com.telnevia.lib.gimbal.request.params

import cn.wandersnail.commons.util.MathUtils
import com.telnevia.lib.gimbal.data.AppStatus
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.transport.GimbalDevice
import kotlin.experimental.or

// 发送控制指令的实现
internal class ControlCommandRequester(device: GimbalDevice?) : AbstractPushRequester(device) {
    private val sender = RequestSender()

    override fun motionControl(course: Int, pitch: Int, roll: Int) {
        val params = ByteArray(6)
        val courseBytes = MathUtils.numberToBytes(false, course.toLong(), 2)
        val pitchBytes = MathUtils.numberToBytes(false, pitch.toLong(), 2)
        val rollBytes = MathUtils.numberToBytes(false, roll.toLong(), 2)
        // The payload order is course, roll, pitch, two bytes each. This differs from the method's
        // parameter order of course, pitch, roll.
        System.arraycopy(courseBytes, 0, params, 0, 2)
        System.arraycopy(rollBytes, 0, params, 2, 2)
        System.arraycopy(pitchBytes, 0, params, 4, 2)
        sender.writeCommand0(device, 0, 113, *params)
    }

    /**
     * 推送当前app基本信息到云台，让其进行对应行为
     */
    override fun pushAppStatus(status: AppStatus) {
        val params = ByteArray(2)
        // 0-手机在后台 1-手机在前台
        params[0] = (if (status.foreground) 1 else 0).toByte()

        // 按位描述当前手机信息，每一个bit代表一个信息，1代表当前状态，0代表其他状态
        // bit0-手机当前菜单是否打开 0-菜单关闭 1-菜单打开
        // bit1-进入构图页面后，是否开启智能跟拍 0-智能跟拍未开启 1-智能跟拍已开启
        if (status.menuOpened) {
            // params[1] starts at 0 from ByteArray, so each flag only sets its own bit. With the
            // menu open and smart follow on, the byte ends as 0x03.
            params[1] = params[1] or 0x01
        }
        if (status.smartFollowInComposition) {
            params[1] = params[1] or 0x02
        }
        sender.writeCommand0(device, 4, 114, *params)
    }

    /**
     * 推送当前相机模式到云台，让其进行对应行为
     */
    override fun pushCameraMode(cameraMode: Int) {
        // Only the low 8 bits are sent, so a cameraMode of 0x1FF goes out as 0xFF.
        sender.writeCommand0(device, 4, 26, *byteArrayOf((cameraMode and 0xFF).toByte()))
    }
}
