/*
 * Backs the gimbal's advanced settings page. The presenter listens to connection state through a
 * FragmentActivity and answers eleven capability checks. The view's only callback is exit.
 */
package com.telnevia.gimbal.contract

import androidx.fragment.app.FragmentActivity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface GimbalAdvanceSettingsContract {

    interface View : IView {
        fun exit()
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun listenConnectionState(activity: FragmentActivity)

        /**
         * Every check returns a Boolean directly with no callback, so the answer has to be
         * available at the moment it is asked.
         */
        fun isFollowSettingSupported(): Boolean
        fun isDefaultModeOnStartupSupported(): Boolean
        fun isModeKeyConfigSupported(): Boolean
        fun isTriggerKeyConfigSupported(): Boolean
        fun isMotorStrengthSupported(): Boolean
        fun isAutoRotateSupported(): Boolean
        fun isShootingSceneSupported(): Boolean
        fun isHorizontalCalibrationSupported(): Boolean
        fun isJoystickSettingSupported(): Boolean
        fun isJoystickControllSupported(): Boolean
        fun isFollowModeSupported(): Boolean
    }
}
