/*
 * Lists the functions a mode-key combo may be assigned and writes a new assignment to the device.
 * Candidate function ids come from the device's mode-key supportedValues, and each is kept only if
 * the device supports the property it maps to. set translates the combo number into a property id
 * and sends a single SetRequest through the shared general request builder, then reports the
 * outcome to the view.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.util.SparseIntArray

import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.ModeKeyItemConfigContract
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.SetRequest

class ModeKeyItemConfigPresenter(view: ModeKeyItemConfigContract.View) : BasePresenter<ModeKeyItemConfigContract.View, IModel>(view, null),
    ModeKeyItemConfigContract.Presenter {

    /**
     * Combo 1 writes property 101 and combos 2 to 4 write properties 96 to 98; any other combo
     * number has no property.
     */
    private val comboToPropertyIds = SparseIntArray().apply {
        put(1, 101)
        put(2, 96)
        put(3, 97)
        put(4, 98)
    }

    override fun getSupportedFunctionIds(): List<Int> {
        val ids = mutableListOf<Int>()
        // A missing device, missing properties or missing supportedValues all yield an empty list.
        device?.also {
            it.properties?.also { prop ->
                prop.modeKeyConfigProperty?.supportedValues?.also { sparseArray ->
                    for (i in 0 until sparseArray.size()) {
                        val functionId = sparseArray.keyAt(i)
                        val property = sparseArray.valueAt(i)
                        // For example, key 5 mapped to property P is listed only if the device
                        // reports P as supported.
                        if (it.isPropertySupported(property)) {
                            ids.add(functionId)
                        }
                    }
                }
            }
        }
        return ids
    }

    override fun set(combosNum: Int, originFuncId: Int, newFuncId: Int) {
        // When the selection is unchanged, success is reported without sending anything.
        if (originFuncId == newFuncId) {
            view?.showSetSuccessPrompt()
            return
        }
        requesterProvider.generalRequestBuilder.also {
            val propertyId = comboToPropertyIds.get(combosNum, -1)
            // An unknown combo returns silently, before any loading state is shown or a prompt is
            // given.
            if (propertyId == -1) {
                return
            }
            val request = SetRequest(propertyId, newFuncId)
            it.addRequest(request)
            view?.showLoading()
            // The callback is attached after the request is added and before buildAndExecSet runs,
            // and both outcomes clear the loading state.
            it.setCallback(object : GeneralParamsRequesterBuilder.Callback {
                override fun onFail(responses: MutableList<ResponseEvent>?) {
                    view?.hideLoading()
                    view?.showSetFailedPrompt()
                }

                override fun onSuccess(responses: MutableList<ResponseEvent>) {
                    view?.hideLoading()
                    view?.showSetSuccessPrompt()
                }

            })
            it.buildAndExecSet()
        }
    }
}
