/*
 * Declares a view and presenter that list which function each supported combo count of the mode
 * key is bound to.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface ModeKeyConfigContract {

    interface View : IView {

        /**
         * Takes one combo count and its function id per call.
         */
        fun updateCombosFunc(combosNum : Int, funcId : Int)

        /**
         * 获取失败弹窗提示
         */
        fun showGetFailedPrompt()

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun getData()

        fun getSupportedCombos() : List<Int>

    }

}
