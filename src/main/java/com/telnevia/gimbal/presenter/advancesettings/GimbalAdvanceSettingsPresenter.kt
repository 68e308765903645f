/*
 * Tells the advanced-settings screen which gimbal features the connected device offers, and starts
 * gimbal event listening for a host activity. Each check reads a property descriptor from the
 * device's properties and asks the device whether it is supported. With no device every check
 * returns false. Most checks test one descriptor. The trigger-key, mode-key and follow-mode checks
 * scan a table of sub-properties and succeed on the first supported one. The shooting-scene check
 * accepts either of two variants.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.contract.GimbalAdvanceSettingsContract

/**
 * 云台高级设置页面业务实现类
 *
 * @param view View
 * @property context Context
 */
class GimbalAdvanceSettingsPresenter(view: GimbalAdvanceSettingsContract.View, var context: Context) : BasePresenter<GimbalAdvanceSettingsContract.View, IModel>(view, null),
    GimbalAdvanceSettingsContract.Presenter {

    /**
     * Delegates to the GimbalModule singleton, which is handed the activity.
     */
    override fun listenConnectionState(activity: FragmentActivity) {
        GimbalModule.instance.enableGimbalEventListener(activity)
    }

    override fun isMotorStrengthSupported(): Boolean {
        // Inside run the device is the receiver, so isPropertySupported is called on it; a null
        // device skips the block and reaches the false return.
        device?.run {
            return isPropertySupported(device?.properties?.motorStrengthProperty)
        }
        return false
    }

    override fun isHorizontalCalibrationSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.horizontalCalibrationProperty)
        }
        return false
    }

    override fun isDefaultModeOnStartupSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.defaultModeGimbalPowerOnProperty)
        }
        return false
    }

    /**
     * Scans the table of sub-properties in index order; with three entries where only the second
     * is supported it returns true on the second pass, and an absent or empty table gives size 0
     * and false.
     */
    override fun isTriggerKeyConfigSupported(): Boolean {
        val property = device?.properties?.triggerKeyConfigProperty
        val size = property?.supportedValues?.size() ?: 0
        if (size > 0) {
            for (i in 0 until size) {
                val key = property!!.supportedValues.keyAt(i)
                val p = property.supportedValues.valueAt(i)
                if (device?.isPropertySupported(p) == true) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Same first-match scan as the trigger-key check, over the mode-key table.
     */
    override fun isModeKeyConfigSupported(): Boolean {
        val property = device?.properties?.modeKeyConfigProperty
        val size = property?.supportedValues?.size() ?: 0
        if (size > 0) {
            for (i in 0 until size) {
                val key = property!!.supportedValues.keyAt(i)
                val p = property.supportedValues.valueAt(i)
                if (device?.isPropertySupported(p) == true) {
                    return true
                }
            }
        }
        return false
    }


    override fun isShootingSceneSupported(): Boolean {
        val property = device?.properties?.shootingSceneProperty
        // True if either the normal or the custom variant is supported; a null device makes both
        // comparisons false.
        return device?.isPropertySupported(property?.normal) == true || device?.isPropertySupported(property?.custom) == true
    }

    override fun isAutoRotateSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.autoRotationProperty)
        }
        return false
    }

    /**
     * Gates the screen that FollowSettingsPresenter drives.
     */
    override fun isFollowSettingSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.followSettingProperty)
        }
        return false
    }

    override fun isJoystickControllSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.joystickControlProperty)
        }
        return false
    }

    override fun isJoystickSettingSupported(): Boolean {
        device?.run {
            return isPropertySupported(device?.properties?.joystickSettingProperty)
        }
        return false
    }

    /**
     * Uses the same table that FollowModePresenter.getSupportedModes walks, but stops at the first
     * supported entry instead of collecting them all.
     */
    override fun isFollowModeSupported(): Boolean {
        val property = device?.properties?.followModeProperty
        val size = property?.supportedValues?.size() ?: 0
        if (size > 0) {
            for (i in 0 until size) {
                val key = property!!.supportedValues.keyAt(i)
                val p = property.supportedValues.valueAt(i)
                if (device?.isPropertySupported(p) == true) {
                    return true
                }
            }
        }
        return false
    }

}
