/*
 * Runnable that hides the given view's loading indicator; WifiListPager posts and cancels one
 * instance of it as its loading timeout.
 */
package com.telnevia.gimbal.ui.pager

import com.telnevia.gimbal.contract.ConfigureNetworkContract

internal class HideLoadingRunnable(private val view: ConfigureNetworkContract.View) : Runnable {
    override fun run() {
        view.hideLoading()
    }
}
