/*
 * Logs a user in by email. The address is checked locally first, then the model's login call runs,
 * and on either outcome the address becomes the stored user's unique id and derived account before
 * the view navigates on. On success a second model call fetches the user's figure URL, which is
 * stored only if it arrives, and the loading indicator stays up until that lookup ends. An invalid
 * address only shows a prompt and sends nothing.
 */
package com.telnevia.gimbalCamera.presenter

import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.gimbalCamera.contract.EmailLoginContract

class EmailLoginPresenter (view:EmailLoginContract.View, model:EmailLoginContract.Model):
    BasePresenter<EmailLoginContract.View,EmailLoginContract.Model>(view, model),
    EmailLoginContract.Presenter {

    /**
     * Reuses the current logged-in user object when there is one, so its other fields carry over;
     * otherwise it starts from a new User.
     */
    private fun findLoggedInUser():User{
        return User.loginedInUser?:User()
    }
    override fun getLoginRecord(): String {
        return User.getLoginRecord(User.ACCOUNT_TYPE_EMAIL)
    }

    override fun login(mail: String) {
        if (DeviceUtils.isEmailAddress(mail)){
            view?.showLoading()
            //request login
            model!!.login(mail, object :OperateCallback{
                // The error path saves the same id and account as success but skips the figure
                // lookup, and it hides loading before navigating.
                override fun onError(t: Throwable?) {
                    view?.hideLoading()
                    //record the mail as the user's unique id
                    val user = findLoggedInUser()
                    user.uniqueId = mail
                    user.account = User.generateAccount(user.uniqueId, User.ACCOUNT_TYPE_EMAIL)
                    user.saveLoginUser()
                    view?.navigation()
                }

                override fun onSuccess() {
                    //record the mail as the user's unique id
                    val user = findLoggedInUser()
                    user.uniqueId = mail
                    // The account is derived from uniqueId, so uniqueId must be assigned first.
                    user.account = User.generateAccount(user.uniqueId, User.ACCOUNT_TYPE_EMAIL)
                    // Saving before the figure lookup keeps the login stored even if that lookup
                    // reports no data.
                    user.saveLoginUser()
                    //get figure url
                    model!!.getUserFigure(mail, object :LoadCallback<String>{
                        override fun onLoaded(data: String) {
                            user.figureUrl =data
                            // A second save so that the stored user also carries figureUrl.
                            user.saveLoginUser()
                            view?.hideLoading()
                            view?.navigation()
                        }

                        // Without a figure the user saved above stands as is, and navigation still
                        // happens.
                        override fun onDataNotAvailable() {
                            view?.hideLoading()
                            view?.navigation()
                        }
                    })
                }
            })
        }else{
            // No loading indicator and no request for an address that fails the local check.
            view?.showInvalidEmailPrompt()
        }
    }


}
