/*
 * Declares a view and presenter for choosing a follow mode from the supported modes as CodedText
 * items; the view hears the current mode and each set result.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.model.entity.CodedText
import com.telnevia.gimbal.presenter.IGimbalPresenter

interface FollowModeContract {

    interface View : IView {

        fun onModeChange(mode: Int)

        fun onSetResult(result: Boolean)

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun getSupportedModes() : List<CodedText>

        fun getMode()

        fun setMode(mode: Int)

    }

}
