/*
 * Callbacks for gimbal events such as state, buttons, joystick, zoom and connection changes. Every
 * method has an empty default body, so an implementer overrides only the events it needs.
 */
package com.telnevia.router.gimbal

/**
 * 云台消息观察者
 */
interface GimbalStateObserver {
    fun onGimbalState(followMode: Int, courseAngle: Float, rollAngle: Float, pitchAngle: Float, batLevel: Int) {}

    /**
     * action：0：取消，1：放大开始，2：放大结束，3：缩小开始，4：缩小结束，5：滑动操作
     * speed：action为5时有效，代表方向，1：top，2: right，3: bottom，4: left
     */
    fun onAdjustParam(action: Int, speed: Int) {}
    fun onPhotoKeyDown() {}
    fun onVideoKeyDown() {}
    fun onJoystick(horizontal: Int, vertical: Int) {}
    fun onMenuClick() {}
    fun onMenuItemSelected(direction: Int) {}

    /**
     * @param model 当前连上的设备的内部型号
     * @param officialModel 当前连上设备的官方型号
     */
    fun onBleConnectionChange(model: String, officialModel: String, protocolType: Int, state: Int) {}
    fun onSwitchCamera() {}
    fun onSmartFollow() {}

    /**
     * 连续拍照被点击
     *
     * @param enable 是否启用
     */
    fun onContinueShooting(enable: Boolean) {}
    fun onSwitchCameraParamSetting() {}
    fun onSwitchCameraMode() {}
    fun onLockObjectCenter() {}

    /**
     * Unlike onAdjustParam, the type and speed values here carry no documented codes.
     */
    fun onZoom(type: Int, speed: Int) {}
}
