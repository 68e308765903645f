package com.telnevia.gimbalCamera.ui.view

import com.telnevia.basic.mvp.IView

/**
 * A view that loads its data from the network: loading (IView.showLoading), then the data, no data
 * or a failure. ListLoadingView shows these states.
 */
interface BaseNetListDataMvpView<T> : IView {
    fun showDataLoaded(data: T)

    fun showNoDataAvailable()

    fun showLoadFailed()
}
