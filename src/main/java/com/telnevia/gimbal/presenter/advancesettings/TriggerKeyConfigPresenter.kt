/*
 * Reads and writes the device's trigger-key function setting, stored as user parameter 36, through
 * a params requester built by the Gimbal extension factory. onAttach starts a read, and the view
 * calls get and set afterwards. Each of these shows the view's loading state, hides it again in
 * both the success and the fail callback, and then reports the result through updateParams or a
 * prompt. When no device is present, get and set do nothing. getSupportedFunctionIds works
 * separately: it filters the function ids that the device's properties declare by whether the
 * device supports each one.
 */
package com.telnevia.gimbal.presenter.advancesettings

import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.TriggerKeyConfigContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class TriggerKeyConfigPresenter(view: TriggerKeyConfigContract.View) : BasePresenter<TriggerKeyConfigContract.View, IModel>(view, null),
    TagProvider,
    TriggerKeyConfigContract.Presenter {

    /**
     * createParamsRequester only builds a requester while this field is null.
     */
    private var requester: ExtensionRequester<Map<String, Any>, Map<String, Any>>? = null

    private fun getStringById(id: Int): String {
        return BaseApplication.getInstance().getString(id)
    }

    // 用户参数 36 为扳机键功能类型；每次调用都会新建一个请求器
    private fun createParamsRequester(): ExtensionRequester<Map<String, Any>, Map<String, Any>>? {
        var r: ExtensionRequester<Map<String, Any>, Map<String, Any>>? = null
        // Returns null when there is no device or this field is set, and get and set then skip all
        // work.
        if (device != null && requester == null) {
            r = Gimbal.getInstance().extensionRequesterFactory.getParamsRequester(device!!, listOf(Cache.getUserParamCacheName(36)))
        }
        return r
    }

    /**
     * Reads the current setting as soon as the presenter is attached.
     */
    override fun onAttach() {
        get()
    }

    override fun get() {
        // This first call only checks that a requester can be built. The second call below builds
        // the instance that is actually used.
        if (createParamsRequester() != null) {
            view?.showLoading()
            val requester = createParamsRequester()!!
            // A protocol type of 2 is passed to get as the isConnectViaInternet flag.
            val isConnectViaInternet = device?.properties?.protocolType == 2
            requester.get(isConnectViaInternet, object : OnGetCallback<Map<String, Any>> {
                override fun onSuccess(params: Map<String, Any>) {
                    // The result map is keyed by the same cache name that was requested.
                    val funcType = params[Cache.getUserParamCacheName(36)]
                    Logger.d(logTag(), "funcType:$funcType")
                    view?.hideLoading()
                    // If the key is missing, the view is not updated, but loading is still hidden.
                    // A present value is expected to be an Int.
                    funcType?.let {
                        view?.updateParams(it as Int)
                    }
                }

                // On failure the view keeps whatever it showed before and only gets a failure
                // prompt.
                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    view?.showGetFailedPrompt()
                }

            })
        }
    }

    override fun set(key: Int) {
        if (createParamsRequester() != null) {
            view?.showLoading()
            val requester = createParamsRequester()!!
            // Writes key as the single value of parameter 36. On success only a prompt is shown,
            // and the setting is not read back.
            val map = mapOf(Pair(Cache.getUserParamCacheName(36), key))
            requester.set(map, object : OnSetCallback {
                override fun onSuccess() {
                    view?.hideLoading()
                    view?.showSetSuccessPrompt()
                }

                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    view?.showSetFailedPrompt()
                }

            })

        }
    }

    override fun getSupportedFunctionIds(): List<Int> {
        val list = mutableListOf<Int>()
        // The property is copied to a local value so the lambda below can call isPropertySupported
        // without a null check.
        val device = device
        device?.properties?.triggerKeyConfigProperty?.supportedValues?.let { sparseArray ->
            for (i in 0 until sparseArray.size()) {
                val key = sparseArray.keyAt(i)
                // For example, with supportedValues {0→A, 2→B} where only B is supported, the
                // result is [2]. If the array is null or empty, the result is an empty list.
                if (device.isPropertySupported(sparseArray.valueAt(i))) {
                    list.add(key)
                }

            }
        }
        return list
    }

}
