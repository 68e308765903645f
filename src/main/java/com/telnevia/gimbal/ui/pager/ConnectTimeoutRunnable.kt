/*
 * Runnable that clears the loading state and then reports a connect timeout to the
 * network-configuration view.
 */
package com.telnevia.gimbal.ui.pager

import com.telnevia.gimbal.contract.ConfigureNetworkContract

internal class ConnectTimeoutRunnable(private val view: ConfigureNetworkContract.View) : Runnable {

    override fun run() {
        view.hideLoading()
        view.onConnectTimeout()
    }
}
