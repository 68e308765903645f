package com.telnevia.gimbal.model

/**
 * Turns joystick deflections into joystick commands sent to the gimbal.
 */
interface JoystickControlModel {
    /**
     * @param roll        true to move the roll axis instead of course and pitch
     * @param degree      direction of the deflection, in degrees
     * @param moveRadius  deflection
     * @param totalRadius full deflection
     */
    fun move(roll: Boolean, degree: Int, moveRadius: Int, totalRadius: Int)

    fun pause()

    fun setToInitialPosition()

    fun start()

    fun stop()
}
