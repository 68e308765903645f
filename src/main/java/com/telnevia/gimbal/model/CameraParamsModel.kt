/*
 * Declares the model for the camera reached through the gimbal keyboard. Callers register one
 * listener and then request parameters, switch camera mode or read the keyboard firmware type.
 * Results arrive through the listener callbacks rather than as return values.
 */
package com.telnevia.gimbal.model

/**
 * 负责云台键盘 连接 设置 监听状态及数据等
 */
interface CameraParamsModel : SimpleLifecycle {
    fun getParams() //主动获取键盘状态 键盘连接状态变化 或者切换相机 都会收到对应的回调
    fun setCameraParamsListener(listener: OnCameraPamaraListener)
    fun supportConnectCamera(): Boolean
    val isCameraConnected: Boolean
    fun switchCameraMode()
    val connectedCameraTypeName : String

    /**
     * 相机状态变化监听
     */
    interface OnCameraPamaraListener {
        fun onCameraConnectionSateChange(connected: Boolean)
        fun onCameraModeChange(model: Int, mode: Int)
        fun onKeyboardFirmwareTypeGet(firmwareType: Int?)
        fun onKeyboardFirmwareTypeReading()
    }

    fun getKeyboardFirmwareType()
    fun getKeyboardFirmwareVersion()
    val isKeyboardFirmwareTypeGet: Boolean

    /**
     * 相机模式
     */
    companion object {
        /**
         * Named values for the photo, video and time-lapse camera modes.
         */
        const val MODE_PHOTO = 1
        const val MODE_VIDEO = 2
        const val MODE_TIME_LAPSE = 3
    }
}
