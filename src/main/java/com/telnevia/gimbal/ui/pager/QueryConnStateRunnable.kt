/*
 * Runnable that sends GetRequest(18) to the presenter's current device. ConnectWifiPager's
 * observer reads the reply as a connection state. When the presenter has no device, nothing is
 * sent.
 */
package com.telnevia.gimbal.ui.pager

import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.request.GetRequest

internal class QueryConnStateRunnable(private val presenter: ConfigureNetworkContract.Presenter) : Runnable {

    override fun run() {
        val device = presenter.device
        if (device != null) {
            val provider = Gimbal.getInstance().getRequesterProvider(device)
            val generalRequestBuilder = provider.generalRequestBuilder
            generalRequestBuilder.addRequest(GetRequest(18))
            generalRequestBuilder.buildAndExecGet()
        }
    }
}
