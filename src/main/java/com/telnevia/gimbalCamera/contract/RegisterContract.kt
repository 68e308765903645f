/*
 * Joins the registration screen, its presenter and its model. The presenter takes the address from
 * the View and calls the Model with an OperateCallback. It then answers through the View's
 * prompts, its failure call or navigation.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.callback.OperateCallback

interface RegisterContract {
    interface View : IView {
        fun showInvalidEmailPrompt()

        /**
         * The server already holds an account under this address.
         */
        fun showAccountExistsPrompt()

        fun onRegisterFailed()

        fun navigation()
    }

    interface Presenter : IPresenter<View> {
        fun register(mail: String)
    }

    interface Model : IModel {
        fun register(mail: String, callback: OperateCallback)
    }
}
