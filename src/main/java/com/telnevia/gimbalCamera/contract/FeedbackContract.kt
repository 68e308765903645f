/*
 * MVP contract for sending feedback. The presenter lists products as TextValue items and submits
 * the text with a product and two ids. The view receives success, failure or a not-logged-in
 * prompt.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.model.entity.TextValue
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView

interface FeedbackContract {
    interface View : IView {
        fun onSubmitSuccess()
        fun onSubmitFail()

        fun showNotLoggedInPrompt()
    }

    interface Presenter : IPresenter<View> {
        fun getAllProducts(): List<TextValue>

        fun submit(content: String, product: String, fid: Int, tid: Int)
    }
}
