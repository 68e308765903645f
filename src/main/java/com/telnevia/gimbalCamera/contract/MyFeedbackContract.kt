package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView

interface MyFeedbackContract {
    /**
     * The data is one list a thread: the question first, then its replies.
     */
    interface View : BaseNetListDataMvpView<List<List<Feedback.Cell>>> {
        /**
         * Leaves the screen: there is no logged-in user.
         */
        fun exit()
    }

    interface Presenter : IPresenter<View> {
        fun getFeedbacks()
    }
}
