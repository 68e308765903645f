/*
 * Reads and writes one gimbal system parameter by sending requests straight through the Gimbal
 * singleton, with no model, which is passed as null. Replies come back as events rather than
 * callbacks: the presenter registers itself as an observer and picks out the matching replies in
 * onResponse. get() and set() only send requests and show loading, while onResponse hides it and
 * updates the view. onAttach registers before calling get(), so the observer is in place when the
 * reply arrives.
 */
package com.telnevia.gimbal.presenter.advancesettings

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.DefaultModePowerOnContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.SysParamGetRequest
import com.telnevia.lib.gimbal.request.SysParamSetRequest

class DefaultModePowerOnPresenter(
    view: DefaultModePowerOnContract.View
) : BasePresenter<DefaultModePowerOnContract.View, IModel>(view, null),
    DefaultModePowerOnContract.Presenter, GimbalEventObserver {
    override fun onAttach() {
        Gimbal.getInstance().registerObserver(this)
        get()
    }

    override fun onDetach() {
        // Unregistering first stops replies from reaching onResponse during or after super.onDetach().
        Gimbal.getInstance().unregisterObserver(this)
        super.onDetach()
    }

    override fun get() {
        // Without a connected device nothing is sent and loading is not shown.
        getDevice()?.let {
            view?.showLoading()
            val sysParamRequestBuilder = Gimbal.getInstance().getRequesterProvider(it).sysParamRequestBuilder
            // get() and set() use the same two arguments, 79 and 14, and onResponse matches
            // replies by request id 79.
            sysParamRequestBuilder.setRequest(SysParamGetRequest(79, 14))
            sysParamRequestBuilder.buildAndExecute()
        }
    }

    /**
     * Runs on the main thread, so the view calls below are made there.
     */
    @RunOn(ThreadMode.MAIN)
    @Observe
    override fun onResponse(event: ResponseEvent) {
        // respType 1 is handled as the reply to set() and 2 as the reply to get(); replies with
        // any other type or request id are ignored and leave loading as it is.
        when (event.respType) {
            1 -> {
                if (event.requestId == 79) {
                    view?.hideLoading()
                    if (event.result) {
                        view?.showSetSuccessPrompt()
                    } else {
                        view?.showSetFailedPrompt()
                    }
                }
            }

            2 -> {
                if (event.requestId == 79) {
                    val param = event.data as GimbalParam
                    view?.hideLoading()
                    if (event.result) {
                        // The returned value reaches the view only when the result is true.
                        view?.updateParams(param.value)
                    } else {
                        view?.showGetFailedPrompt()
                    }
                }
            }
        }
    }

    override fun set(mode: Int) {
        getDevice()?.let {
            view?.showLoading()
            val sysParamRequestBuilder = Gimbal.getInstance().getRequesterProvider(it).sysParamRequestBuilder
            // The chosen mode goes in as the third argument; the view learns the outcome only
            // through onResponse.
            sysParamRequestBuilder.setRequest(SysParamSetRequest(79, 14, mode))
            sysParamRequestBuilder.buildAndExecute()
        }
    }

    @Observe
    override fun onChanged(o: Any?) {
        // Forwards to the default implementation from GimbalEventObserver.
        super<GimbalEventObserver>.onChanged(o)
    }
}
