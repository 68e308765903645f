/*
 * MVP contract for phone login with a verification code. The presenter logs in, requests codes and
 * submits them. The view gets one callback for each outcome: login, code, server and register
 * failures, a countdown in seconds while code requests are blocked, a signal when requests are
 * allowed again, the register page and navigation. The model mirrors these steps with
 * callback-based login, user figure lookup, code request, register and registerByMob calls.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback

interface PhoneLoginContract {
    interface View: IView {

        fun onLoginFailed()

        fun onVerificationCodeError()

        fun onServerAccessFailed()

        fun onVerificationCodeInvalid()

        fun onVerificationCodeRequestLimitTick(secondsUntilFinished: Int)

        fun onVerificationCodeRequestAvailable()

        fun onVerificationCodeRequestFailed()

        fun onRegisterFailed()

        fun showRegisterPage()

        fun showInvalidPhoneNumPrompt()

        fun navigation()
    }

    interface Presenter: IPresenter<View> {

        fun getLoginRecord(): String

        fun login(phone: String)

        fun requestVerificationCode()

        fun submitVerificationCode(code: String)
    }

    interface Model: IModel {

        fun login(phone: String, callback: OperateCallback)

        fun getUserFigure(phone: String, callback: LoadCallback<String>)

        fun requestVerificationCode(phone: String, callback: OperateCallback)

        fun register(phone: String, code: String, callback: OperateCallback)

        fun registerByMob(phone: String, callback: OperateCallback)
    }
}
