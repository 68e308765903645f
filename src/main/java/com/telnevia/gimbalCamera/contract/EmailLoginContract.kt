/*
 * MVP contract for email login. The view shows an invalid-email prompt or navigates on, and the
 * presenter logs in and returns the last login record. The model's login and getUserFigure report
 * back through callbacks instead of return values.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback

interface EmailLoginContract {
    interface View: IView {

        fun showInvalidEmailPrompt()

        fun navigation()
    }

    interface Presenter : IPresenter<View> {

        fun getLoginRecord(): String

        fun login(mail: String)
    }

    interface Model : IModel {

        fun login(mail: String, callback: OperateCallback)

        fun getUserFigure(mail: String, callback: LoadCallback<String>)
    }
}
