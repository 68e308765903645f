/*
 * MVP contract for choosing the app language. With a Context, the presenter loads locales as
 * checkable items for the view's adapter. save takes the chosen locale string, which may be null.
 */
package com.telnevia.gimbalCamera.contract

import android.content.Context
import cn.wandersnail.commons.base.entity.CheckableItem
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbalCamera.model.entity.LocaleItem

interface MultiLanguageContract {
    interface View : IView {
        fun setAdapterData(locales: List<CheckableItem<LocaleItem>>)
    }

    interface Presenter : IPresenter<View> {
        fun loadData(context: Context)
        fun save(locale: String?)
    }
}
