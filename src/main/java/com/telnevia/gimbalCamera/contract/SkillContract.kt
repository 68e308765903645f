/*
 * MVP contract in which the presenter loads product information for a network-list view. That view
 * is typed on a single ProductInfo, not on a list.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.data.remote.entity.ProductInfo
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView

interface SkillContract {
    interface View: BaseNetListDataMvpView<ProductInfo>

    interface Presenter: IPresenter<View> {
        fun loadProductInfos()
    }
}
