/*
 * Declares a view and presenter that load and save a whole FollowSetting at once. The view shows
 * the loaded value or a prompt for a failed load, a failed save or a successful save.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.FollowSetting

interface FollowSettingsContract {
    interface View : IView {
        fun showGetFailedPrompt()
        fun showSetFailedPrompt()
        fun showSetSuccessPrompt()

        /**
         * 更新参数
         * @param params FollowSetting
         */
        fun updateParams(params : FollowSetting)
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        /**
         * Returns nothing, so the loaded value reaches the view only through updateParams, or a
         * failure through showGetFailedPrompt.
         */
        fun get()

        /**
         * 设置参数
         * @param followSetting FollowSetting
         */
        fun set(followSetting: FollowSetting)
    }
}
