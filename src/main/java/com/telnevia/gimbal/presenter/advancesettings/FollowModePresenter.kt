/*
 * Backs the follow-mode screen by pairing the view with a FollowModeModelImpl for the current
 * device. onAttach creates the model, initialises it, registers a callback and pushes the current
 * mode to the view. setMode shows loading and writes the mode to the model, and onModeSetResult
 * later hides loading and reports success or failure. getSupportedModes builds the list of
 * selectable modes from the device's follow-mode property table plus one device-specific extra
 * mode. With no device at attach there is no model, so getMode and setMode's write do nothing.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.annotation.SuppressLint
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.FollowModeContract
import com.telnevia.gimbal.model.FollowModeModel
import com.telnevia.gimbal.model.FollowModeModelImpl
import com.telnevia.gimbal.model.entity.CodedText
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalState

/**
 * 云台跟随模式业务逻辑实现
 *
 * @property modeModel FollowModeModel
 */
class FollowModePresenter(view: FollowModeContract.View) : BasePresenter<FollowModeContract.View, IModel>(view, null), FollowModeContract.Presenter {
    /**
     * Assigned only in onAttach and only when a device is present; while it is null every model
     * call below is skipped.
     */
    private var modeModel: FollowModeModel? = null

    override fun onAttach() {
        device?.let {
            // The model is initialised and given its callback before getMode reads from it.
            modeModel = FollowModeModelImpl(it).also { m ->
                m.onCreate()
                // Only the set-result event reaches the view; state and mode-change events are
                // ignored here.
                m.setCallback(object : FollowModeModel.FollowModeCallback {
                    override fun onGimbaleState(state: GimbalState) {
                    }

                    override fun onModeChange(mode: Int) {
                    }

                    // Ends the loading started in setMode.
                    override fun onModeSetResult(success: Boolean) {
                        view?.hideLoading()
                        view?.onSetResult(success)
                    }
                })
            }

            getMode()
        }
    }

    override fun onDetach() {
        modeModel?.onDestroy()
    }

    override fun getMode() {
        modeModel?.apply {
            val mode = this.mode
            // Only non-negative modes are forwarded, so a negative value leaves the view
            // unchanged.
            if (mode >= 0) {
                view?.onModeChange(mode)
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    override fun getSupportedModes(): List<CodedText> {
        // Keyed by mode code, so a later write for the same code replaces an earlier one; the
        // returned order follows HashMap iteration, not the device table.
        val result: MutableMap<Int, CodedText> = HashMap()
        device?.let {
            val followModeProperty = it.properties?.followModeProperty
            val count = followModeProperty?.supportedValues?.size() ?: 0
            // For example, a table of three entries where two sub-properties are supported yields
            // two items, each marked writable only when its property has no write limit.
            for (i in 0 until count) {
                val value = followModeProperty!!.supportedValues.keyAt(i)
                val property = followModeProperty.supportedValues.valueAt(i)
                if (it.isPropertySupported(property)) {
                    result[value] = CodedText(value, !property.isWriteLimit)
                }
            }

            // PocketV 上电默认模式参数为 1 时，额外加入模式 2
            if (it.isPropertySupported(it.properties.defaultModeGimbalPowerOnProperty)) {
                // A null result means no cached value, and then nothing is added.
                val defaultMode = Gimbal.instance.getCache(it).getSysParam(79, 14)
                if (defaultMode != null && it.properties.model == "PocketV" && defaultMode == 1) {
                    // Stored under key 0, so it replaces any mode the loop put under code 0.
                    result[0] = CodedText(2)
                }
            }
        }

        // Empty when no device is present.
        return result.values.toList()
    }

    override fun setMode(mode: Int) {
        view?.showLoading()
        // When modeModel is null the assignment is skipped.
        modeModel?.mode = mode
    }
}
