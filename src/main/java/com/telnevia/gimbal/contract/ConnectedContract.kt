/*
 * Pairs a connected-device view with its presenter. The view also takes PullSwitchView scroll
 * events and shows a product image by resource id. The presenter extends IScanPresenter with a
 * visibility hook.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IScanPresenter
import com.telnevia.gimbal.widget.PullSwitchView

interface ConnectedContract {

    interface View : IView, PullSwitchView.OnScrollListener {
        fun updateProductImage(resId: Int)
    }

    interface Presenter : IPresenter<View>, IScanPresenter {
        fun onViewVisible()
    }
}
