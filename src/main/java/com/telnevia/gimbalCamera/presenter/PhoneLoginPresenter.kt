/*
 * Keeps the phone number that last passed validation in a field shared by the request and submit
 * steps, so login must succeed before submitVerificationCode does anything. A SmsVerifiCodeTimer
 * decides whether a code may be requested and reports the remaining wait to the view through its
 * callback. Registration errors are sorted by their OperationException code, and an existing
 * account is treated like a success. After login the user is saved at once and saved again with
 * the figure URL when the server returns one.
 */
package com.telnevia.gimbalCamera.presenter

import com.telnevia.basic.debug.isPhoneNum
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.exception.OperationException
import com.telnevia.data.remote.CloudRequester
import com.telnevia.gimbalCamera.contract.PhoneLoginContract
import com.telnevia.gimbalCamera.model.SmsVerifiCodeTimer

/**
 * Logs in with a phone number and the code that the server sends to it. [login] takes the number
 * and asks for a code, no more than one a minute for a number (the last request is kept in the
 * database); [submitVerificationCode] registers the number with the code, or finds it registered,
 * and then logs it in.
 */
class PhoneLoginPresenter(view: PhoneLoginContract.View, model: PhoneLoginContract.Model) :
    BasePresenter<PhoneLoginContract.View, PhoneLoginContract.Model>(view, model), PhoneLoginContract.Presenter {
    private val timer = SmsVerifiCodeTimer()
    private var phone = ""

    /**
     * The view may be gone when the timer fires, so each callback reaches it through getView()?.
     */
    init {
        timer.callback = object : SmsVerifiCodeTimer.Callback {
            override fun onTick(secondsUntilFinished: Int) {
                getView()?.onVerificationCodeRequestLimitTick(secondsUntilFinished)
            }

            override fun onFinish() {
                getView()?.onVerificationCodeRequestAvailable()
            }
        }
    }

    override fun onDetach() {
        timer.reset()
    }

    override fun getLoginRecord(): String {
        return User.getLoginRecord(User.ACCOUNT_TYPE_PHONE)
    }

    override fun login(phone: String) {
        if (!phone.isPhoneNum()) {
            view?.showInvalidPhoneNumPrompt()
            return
        }
        // Set only after isPhoneNum passes, so an invalid number leaves the earlier one in place.
        this.phone = phone
        requestVerificationCode()
    }

    override fun requestVerificationCode() {
        // Copied to a local, so this request's callback uses the number it started with even if
        // login changes the field meanwhile.
        val phone = phone
        timer.checkCooldown(phone) { canSend ->
            // Within the cooldown the timer goes on counting down and no code is asked for.
            if (canSend) {
                model!!.requestVerificationCode(phone, object : OperateCallback {
                    override fun onSuccess() {
                        // The timer is told a code went out only after the server accepted the
                        // request.
                        timer.onCodeSent()
                    }

                    override fun onError(t: Throwable?) {
                        view?.onVerificationCodeRequestFailed()
                    }
                })
            }
        }
    }

    override fun submitVerificationCode(code: String) {
        // An empty phone means login never succeeded. A blank code is refused before anything is
        // sent.
        if (phone.isEmpty() || code.isBlank()) {
            view?.onVerificationCodeInvalid()
            return
        }
        val phone = phone
        view?.showLoading()
        // Every number is registered first. A new number is created with the code, and a known one
        // comes back as CODE_ACCOUNT_ALREADY_EXIST, which goes on to login.
        model!!.register(phone, code, object : OperateCallback {
            override fun onSuccess() {
                loginRegistered(phone)
            }

            override fun onError(t: Throwable?) {
                // Anything that is not an OperationException gives a null code, so it falls to the
                // else branch and is reported as a server access failure.
                when ((t as? OperationException)?.code) {
                    CloudRequester.CODE_ACCOUNT_ALREADY_EXIST -> loginRegistered(phone)
                    else -> {
                        view?.hideLoading()
                        when {
                            t !is OperationException -> view?.onServerAccessFailed()
                            t.code == CloudRequester.CODE_ACCOUNT_AUTHCODE_INCORRECT -> view?.onVerificationCodeError()
                            else -> view?.onRegisterFailed()
                        }
                    }
                }
            }
        })
    }

    /**
     * The loading shown by submitVerificationCode stays up until done or the login error branch
     * hides it.
     */
    private fun loginRegistered(phone: String) {
        model!!.login(phone, object : OperateCallback {
            override fun onSuccess() {
                val user = User()
                user.uniqueId = phone
                user.account = User.generateAccount(phone, User.ACCOUNT_TYPE_PHONE)
                // Saved before the figure request, so the user stays logged in even when the
                // figure never loads; the second save adds the URL.
                user.saveLoginUser()
                model!!.getUserFigure(phone, object : LoadCallback<String> {
                    override fun onLoaded(data: String) {
                        user.figureUrl = data
                        user.saveLoginUser()
                        done()
                    }

                    override fun onDataNotAvailable() {
                        // A missing figure is not an error: the user goes on without one.
                        done()
                    }
                })
            }

            override fun onError(t: Throwable?) {
                view?.hideLoading()
                if (t is OperationException) view?.onLoginFailed() else view?.onServerAccessFailed()
            }
        })
    }

    private fun done() {
        view?.hideLoading()
        view?.navigation()
    }
}
