/*
 * MVP contract for a list of service outlets. The presenter's loadData yields help items, and the
 * view receives them as a mutable list through updateData.
 */
package com.telnevia.gimbalCamera.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbalCamera.model.entity.HelpProductList

interface ServiceOutletsContract {
    interface View : IView {
        fun updateData(data: MutableList<HelpProductList.HelpItem>)
    }

    interface Presenter : IPresenter<View> {
        fun loadData()
    }
}
