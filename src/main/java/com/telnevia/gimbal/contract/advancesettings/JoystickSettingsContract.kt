/*
 * Declares a view and presenter that load and save a whole JoystickSetting at once. The view shows
 * the loaded value or a prompt for a failed load, a failed save or a successful save.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.JoystickSetting

interface JoystickSettingsContract {
    interface View : IView {
        fun showGetFailedPrompt()
        fun showSetFailedPrompt()
        fun showSetSuccessPrompt()
        /**
         * 更新参数
         * @param params JoystickSetting
         */
        fun updateParams(params : JoystickSetting)
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        /**
         * Returns nothing, so the loaded value reaches the view only through updateParams, or a
         * failure through showGetFailedPrompt.
         */
        fun get()
        /**
         * 设置参数
         * @param rockerSetting JoystickSetting
         */
        fun set(rockerSetting: JoystickSetting)
    }
}
