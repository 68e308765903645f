/*
 * Runs a single move from a starting angle through course, pitch and roll angles. Course and pitch
 * progress are reported, along with start, finish, cancel and errors.
 */
package com.telnevia.router.gimbal

/**
 * 单片段运镜录制控制器
 */
interface ISingleTimeMoveController {
    fun move(startingAngle: Int, courseAngle: Int, pitchAngle: Int, rollAngle: Int)

    fun reset()

    fun stop()

    fun setCallback(callback: Callback)

    interface Callback {
        fun onStart()

        fun onFinish()

        fun onCancel()

        fun onError(code: Int, msg: String)

        fun onProgress(cou: Int, pit: Int)
    }
}
