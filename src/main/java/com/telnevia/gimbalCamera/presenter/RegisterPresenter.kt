/*
 * Checks the address locally first, so an invalid one returns before any loading is shown.
 * Otherwise it asks the model to register the address. On success it saves a User whose unique id
 * is the address and whose account is generated as an e-mail account, then sends the view on.
 * After showLoading, every path hides it again. An existing account gets its own prompt, and any
 * other error, including one that is not an OperationException, counts as a plain registration
 * failure.
 */
package com.telnevia.gimbalCamera.presenter

import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.exception.OperationException
import com.telnevia.data.remote.CloudRequester
import com.telnevia.gimbalCamera.contract.RegisterContract

/**
 * Registers an e-mail address; the new account is logged in at once.
 */
class RegisterPresenter(view: RegisterContract.View, model: RegisterContract.Model) :
    BasePresenter<RegisterContract.View, RegisterContract.Model>(view, model), RegisterContract.Presenter {

    override fun register(mail: String) {
        if (!DeviceUtils.isEmailAddress(mail)) {
            view?.showInvalidEmailPrompt()
            return
        }
        view?.showLoading()
        model!!.register(mail, object : OperateCallback {
            override fun onSuccess() {
                val user = User()
                user.uniqueId = mail
                user.account = User.generateAccount(mail, User.ACCOUNT_TYPE_EMAIL)
                user.saveLoginUser()
                view?.hideLoading()
                view?.navigation()
            }

            override fun onError(t: Throwable?) {
                view?.hideLoading()
                if ((t as? OperationException)?.code == CloudRequester.CODE_ACCOUNT_ALREADY_EXIST) {
                    view?.showAccountExistsPrompt()
                } else {
                    view?.onRegisterFailed()
                }
            }
        })
    }
}
