/*
 * Holds twelve on/off gimbal feature flags, all true by default, and carries them across a Parcel
 * as ints of 1 or 0. enableAll and disableAll switch every flag at once through reflection rather
 * than by naming each property.
 */
package com.telnevia.gimbal.model.entity

import android.os.Parcel
import android.os.Parcelable

class GimbalSettingFuncProperty() : Parcelable {
    constructor(source: Parcel) : this() {
        // Reads must follow the exact order of writeToParcel; only 1 gives true, so any other int
        // read back yields false.
        selfCheck = source.readInt() == 1
        followAngleSound = source.readInt() == 1
        silentMode = source.readInt() == 1
        autoCalibration = source.readInt() == 1
        safeDescent = source.readInt() == 1
        powerLine = source.readInt() == 1
        followSmoothness = source.readInt() == 1
        gyroCalibration = source.readInt() == 1
        attitudeAngleDisplay = source.readInt() == 1
        customSettings = source.readInt() == 1
        remoteJoystickMode = source.readInt() == 1
        smartFollow = source.readInt() == 1
    }
    // 自检
    var selfCheck = true
    // 跟随角度提示音
    var followAngleSound = true
    // 静默模式
    var silentMode = true
    // 自动校准
    var autoCalibration = true
    // 安全下降
    var safeDescent = true
    // 动力线实现
    var powerLine = true
    // 跟随平滑度
    var followSmoothness = true
    // 陀螺仪校准
    var gyroCalibration = true
    // 姿态角显示
    var attitudeAngleDisplay = true
    // 自定义设置
    var customSettings = true
    // 遥控器摇杆模式
    var remoteJoystickMode = true
    // 智能跟随
    var smartFollow = true

    // 通过反射把所有布尔字段设为同一个值
    private fun setAll(enabled: Boolean) {
        // Any exception is swallowed, so a failure part way through can leave some flags changed
        // and others not.
        try {
            // declaredFields also lists the static CREATOR and companion fields; they fail the
            // Boolean check below and are left alone.
            javaClass.declaredFields.forEach {
                it.isAccessible = true
                // Field.get boxes a boolean backing field into a Boolean, which is what lets this
                // check pick out exactly the flag fields.
                if (it.get(this) is Boolean) {
                    it.set(this, enabled)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun disableAll() {
        setAll(false)
    }

    fun enableAll() {
        setAll(true)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Adding, removing or reordering a flag needs the same change in the Parcel constructor,
        // or restored objects get shifted values.
        writeInt(if (selfCheck) 1 else 0)
        writeInt(if (followAngleSound) 1 else 0)
        writeInt(if (silentMode) 1 else 0)
        writeInt(if (autoCalibration) 1 else 0)
        writeInt(if (safeDescent) 1 else 0)
        writeInt(if (powerLine) 1 else 0)
        writeInt(if (followSmoothness) 1 else 0)
        writeInt(if (gyroCalibration) 1 else 0)
        writeInt(if (attitudeAngleDisplay) 1 else 0)
        writeInt(if (customSettings) 1 else 0)
        writeInt(if (remoteJoystickMode) 1 else 0)
        writeInt(if (smartFollow) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GimbalSettingFuncProperty> = object : Parcelable.Creator<GimbalSettingFuncProperty> {
            override fun createFromParcel(source: Parcel): GimbalSettingFuncProperty = GimbalSettingFuncProperty(source)
            override fun newArray(size: Int): Array<GimbalSettingFuncProperty?> = arrayOfNulls(size)
        }
    }
}
