/*
 * Declares a view and presenter that rebind one mode key combo from one function id to another,
 * chosen from the supported ids.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface ModeKeyItemConfigContract {

    interface View : IView {
        /**
         * 设置失败弹窗提示
         */
        fun showSetFailedPrompt()

        fun showSetSuccessPrompt()

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        /**
         * The ids offered here are the values a caller passes as newFuncId to set.
         */
        fun getSupportedFunctionIds(): List<Int>

        /**
         * 设置参数
         * @param combosNum 连击数
         * @param originFuncId 原功能id
         * @param newFuncId 新功能id
         */
        fun set(combosNum: Int, originFuncId: Int, newFuncId: Int)

    }

}
