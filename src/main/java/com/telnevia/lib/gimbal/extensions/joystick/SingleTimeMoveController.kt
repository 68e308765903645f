/*
 * Declares a controller that turns the gimbal once by given course and pitch amounts and reports
 * through a nullable callback. setIgnoreAngle has an empty default body, so implementations need
 * not override it.
 */
package com.telnevia.lib.gimbal.extensions.joystick

/**
 * 以一定速度转过指定角度，依赖云台反馈的当前角度
 */
interface SingleTimeMoveController {
    val isRunning: Boolean

    /**
     * 读取安装方式和是否反向，准备好后回调onPrepared
     */
    fun prepare()

    fun move(initialSpeed: Int, course: Int, pitch: Int)

    fun stop()

    /**
     * 停止后延时复位
     */
    fun reset()

    fun setCallback(callback: Callback?)

    /**
     * 读取系统参数171时需忽略的角度值
     */
    fun setIgnoreAngle(course: Int, pitch: Int) {}

    interface Callback {
        fun onPrepared()

        fun onStart()

        fun onProgress(course: Int, pitch: Int)

        fun onFinish()

        fun onCancel()

        fun onError(code: Int, msg: String)
    }
}
