/*
 * Pairs a presenter and a view for reading and writing one integer trigger key setting: the
 * presenter gets or sets it, and the view shows the value or a success or failure prompt.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface TriggerKeyConfigContract {
    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun get()
        fun set(key: Int)
        fun getSupportedFunctionIds(): List<Int>
    }

    interface View : IView {
        fun updateParams(key: Int)
        fun showSetSuccessPrompt()
        fun showSetFailedPrompt()
        fun showGetFailedPrompt()
    }
}
