/*
 * Declares a view and presenter for the mode used at power on: get loads it, set writes it, and
 * the view shows it or a success or failure prompt.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface DefaultModePowerOnContract {

    interface View : IView {

        /**
         * 获取失败弹窗提示
         */
        fun showGetFailedPrompt()

        /**
         * 设置失败弹窗提示
         */
        fun showSetFailedPrompt()

        /**
         * 设置成功弹窗提示
         */
        fun showSetSuccessPrompt()

        /**
         * Receives the mode as the same Int the presenter's set takes.
         */
        fun updateParams(mode : Int)

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun get()

        fun set(mode : Int)

    }

}
