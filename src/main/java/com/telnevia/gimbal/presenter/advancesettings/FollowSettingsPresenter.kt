/*
 * Loads and saves the gimbal follow parameters through an ExtensionRequester that the Gimbal
 * factory supplies for the current device. get runs on attach and set runs on user request. Each
 * shows loading, then hides it in both the success and failure callbacks and tells the view to
 * display the values or the matching prompt. Failures are logged under the presenter's tag. With
 * no device neither call contacts the gimbal or touches the view.
 */
package com.telnevia.gimbal.presenter.advancesettings

import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.FollowSettingsContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

/**
 * 云台跟随参数设置页面业务实现类
 *
 * @property requester ExtensionRequester<FollowSetting, FollowSetting>?
 */
class FollowSettingsPresenter(view: FollowSettingsContract.View) :
    BasePresenter<FollowSettingsContract.View, IModel>(view, null),
    FollowSettingsContract.Presenter,
    TagProvider {
    /**
     * createRequester builds a requester only while this is null.
     */
    private var requester: ExtensionRequester<FollowSetting, FollowSetting>? = null

    /**
     * Returns a fresh requester from the factory when a device is present and the field is null,
     * otherwise null; each call asks the factory again.
     */
    private fun createRequester(): ExtensionRequester<FollowSetting, FollowSetting>? {
        if (device != null && requester == null) {
            val factory = Gimbal.instance.extensionRequesterFactory
            return factory.getFollowSettingRequester(device!!)
        }
        return null
    }

    override fun onAttach() {
        get()
    }

    override fun get() {
        // This result only decides whether to go on; the requester actually used comes from the
        // second call below.
        val r = createRequester()
        if (r != null) {
            view?.showLoading()
            val requester = createRequester()
            // The flag is true only when the device's protocolType equals 2; a null device or
            // properties gives false.
            requester?.get(device?.properties?.protocolType == 2, object : OnGetCallback<FollowSetting> {
                override fun onSuccess(params: FollowSetting) {
                    view?.hideLoading()
                    view?.updateParams(params)
                }

                // Loading is cleared on this path too, so a failed read does not leave the view
                // busy.
                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    view?.showGetFailedPrompt()
                }
            })
        }
    }

    override fun set(followSetting: FollowSetting) {
        val r = createRequester()
        if (r != null) {
            view?.showLoading()
            val requester = createRequester()
            // Sends a new FollowSetting built from the argument's four fields rather than the
            // argument object itself.
            requester?.set(FollowSetting(
                followSetting.courseDead,
                followSetting.courseSpeed,
                followSetting.pitchDead,
                followSetting.pitchSpeed
            ), object : OnSetCallback {
                override fun onSuccess() {
                    view?.hideLoading()
                    view?.showSetSuccessPrompt()
                }

                // Mirrors the read failure path, with the set-failed prompt instead.
                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    view?.showSetFailedPrompt()
                }
            })
        }
    }
}
