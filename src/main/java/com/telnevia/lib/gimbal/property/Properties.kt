/*
 * Collects one device's identity fields together with a capability object for each feature, each
 * one starting at its own defaults.
 */
package com.telnevia.lib.gimbal.property

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing this class.
 */
@Keep
open class Properties : Cloneable {
    var category = 0
    var series = 0
    var model = ""
    var protocolType = 0
    var officialModel = ""

    /**
     * The only feature property that can be swapped as a whole; the rest are fixed instances that
     * are updated in place.
     */
    var electricityProperty = ElectricityProperty()
    val motorStrengthProperty = MotorStrengthProperty()
    val autoMotorStrengthProperty = AutoAdaptionMotorStrengthProperty()
    val customMotorStrengthProperty = CustomMotorStrengthProperty()
    val joystickControlProperty = JoystickControlProperty()
    val joystickRollControlProperty = JoystickRollControlProperty()
    val cameraConnectionProperty = CameraConnectionProperty()
    val followModeProperty = PropertyGroup()
    val triggerKeyConfigProperty = PropertyGroup()
    val modeKeyConfigProperty = ModeKeyConfigProperty()
    val rotateSpecifiedAngleProperty = Property()
    val autoRotationProperty = AutoRotationProperty()
    val joystickSettingProperty = PropertyGroup()
    val horizontalCalibrationProperty = Property()
    val followSettingProperty = Property()
    val shootingSceneProperty = ShootingSceneProperty()
    val timelapsePathProperty = Property()
    val defaultModeGimbalPowerOnProperty = Property()
    val firmwareProperty = FirmwareProperty()

    /**
     * Object.clone copies fields shallowly, so a clone shares every property object with its
     * source, and changes made through one show up in the other.
     */
    public override fun clone(): Properties {
        return super.clone() as Properties
    }
}
