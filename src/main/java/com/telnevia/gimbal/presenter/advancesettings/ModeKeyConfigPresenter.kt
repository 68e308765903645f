/*
 * Reads which function each mode-key combo is mapped to by asking a params requester for the
 * user-parameter cache names of the combos the device supports. Results are handed to the view
 * keyed by combo number 1 to 4. The requester getter turns supported combo numbers into cache
 * names, and getData reads the same names back out of the result map, so the two pairings must be
 * changed together. onAttach starts the read, and a failure shows the get-failed prompt.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.util.SparseArray

import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.ModeKeyConfigContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback

/**
 * 模式键配置
 *
 */
class ModeKeyConfigPresenter(view: ModeKeyConfigContract.View) : BasePresenter<ModeKeyConfigContract.View, IModel>(view, null),
    ModeKeyConfigContract.Presenter, TagProvider {

    // The backing field is never assigned, so a new requester is created on each access while a device is present
    private var paramsRequester: ExtensionRequester<Map<String, Any>, Map<String, Any>>? = null
        get() {
            // The name list is rebuilt from the current device's supported combos each time the
            // getter runs.
            if (device != null && field == null) {
                // Combo 1 pairs with user parameter 40 and combos 2 to 4 with 37 to 39, which is
                // the same pairing getData uses when it unpacks the result.
                val idCacheMap = SparseArray<String>().apply {
                    put(1, Cache.getUserParamCacheName(40))
                    put(2, Cache.getUserParamCacheName(37))
                    put(3, Cache.getUserParamCacheName(38))
                    put(4, Cache.getUserParamCacheName(39))
                }
                val paramNames = mutableListOf<String>()
                // For supported combos [2, 5], only the name for parameter 37 is requested,
                // because 5 has no entry in the map and is skipped.
                getSupportedCombos().forEach { combos ->
                    idCacheMap[combos]?.let { paramNames.add(it) }
                }

                return Gimbal.getInstance().extensionRequesterFactory.getParamsRequester(
                    device!!,
                    paramNames
                )
            }
            return field
        }

    override fun onAttach() {
        getData()
    }

    override fun getData() {
        if (paramsRequester != null) {
            view?.showLoading()
            // The first argument is always false here, whereas the joystick read derives it from
            // the protocol type.
            paramsRequester!!.get(false, object : OnGetCallback<Map<String, Any>> {
                override fun onSuccess(params: Map<String, Any>) {
                    view?.hideLoading()
                    // A name missing from the result leaves that combo untouched in the view; a
                    // value that is not an Int makes the cast throw ClassCastException.
                    params[Cache.getUserParamCacheName(40)]?.let {
                        view?.updateCombosFunc(1, it as Int)
                    }
                    params[Cache.getUserParamCacheName(37)]?.let {
                        view?.updateCombosFunc(2, it as Int)
                    }
                    params[Cache.getUserParamCacheName(38)]?.let {
                        view?.updateCombosFunc(3, it as Int)
                    }
                    params[Cache.getUserParamCacheName(39)]?.let {
                        view?.updateCombosFunc(4, it as Int)
                    }
                }

                override fun onFail(msg: String) {
                    Logger.e(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    view?.showGetFailedPrompt()
                }
            })
        }
    }

    override fun getSupportedCombos(): List<Int> {
        // Returns an empty list when the device, its properties or the mode-key property is
        // absent, so no names are requested.
        return device?.properties?.modeKeyConfigProperty?.supportedCombos ?: mutableListOf()
    }
}
