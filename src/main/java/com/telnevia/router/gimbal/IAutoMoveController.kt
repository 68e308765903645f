/*
 * Moves the gimbal through queued track points, each an angle on one axis. The Callback reports
 * start, each arrival with its needWait flag, finish, cancel, or an error code with a message.
 */
package com.telnevia.router.gimbal

/**
 * 自动运镜控制器
 */
interface IAutoMoveController {
    fun addTrackPoints(axis: Int, angle: Int, needWait: Boolean)

    fun clearPoints()

    fun next()

    fun setCallback(callback: Callback)

    fun start()

    fun stop()

    interface Callback {
        fun onArrive(needWait: Boolean, axis: Int, angle: Int)

        fun onStart()

        fun onFinish()

        fun onCancel()

        fun onError(code: Int, msg: String)
    }
}
