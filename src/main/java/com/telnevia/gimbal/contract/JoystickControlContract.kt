/*
 * Runs the joystick control screen. The presenter initializes from an activity, reads required
 * parameters and keyboard firmware details, moves or resets the gimbal and switches camera and
 * follow modes. The view gets mode changes, camera connection, battery level, gimbal connection
 * changes, a keyboard firmware type failure and exit.
 */
package com.telnevia.gimbal.contract

import androidx.fragment.app.FragmentActivity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface JoystickControlContract {

    interface View : IView {
        fun updateFollowModeViews()
        fun onCameraModeChange(mode: Int)
        fun onFollowModeChange(mode: Int)
        fun onCameraConnectionSateChange(connected: Boolean)
        fun onGimbalBatLevel(level: Int)

        fun onGimbalConnected()
        fun onGimbalDisconnected()

        fun showGetKeyboardFirmwareTypeFail()

        fun exit()
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        /**
         * This returns a Boolean where the other presenter commands return nothing, so the caller
         * can branch on the outcome.
         */
        fun initialize(activity: FragmentActivity): Boolean

        fun setFollowMode(mode: Int)
        fun switchCameraMode()

        /**
         * Elements are nullable Ints, so each entry must be checked for null before use.
         */
        fun getSupportedModes(): List<Int?>
        val isCameraConnectionSupported: Boolean
        val isRollControlSupported: Boolean
        val isTimelapsePathSupported: Boolean
        fun isAdvanceSettingSupported(): Boolean

        fun resetPosition()

        fun move(roll: Boolean, degree: Int, moveRadius: Int, totalRadius: Int)

        fun readNecessaryParams()

        fun getKeyboardFirmwareVersion()
        fun getKeyboardFirmwareType()

        fun getConnectedCameraTypeName(): String

        val isKeyboardFirmwareTypeGet: Boolean
    }
}
