/*
 * Reads and writes the gimbal's joystick settings through an extension requester for the current
 * device, and wraps each request in a loading state before passing the result to the view.
 * onAttach starts a read, and the view calls set with the values the user edited. When no device
 * is present, the requester getter yields null, so get and set do nothing. The connection check in
 * deviceProperties only decides the protocol flag sent with reads.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.content.Context

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.advancesettings.JoystickSettingsContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

/**
 * 摇杆速度控制
 */
class JoystickSettingsPresenter(view: JoystickSettingsContract.View, var context: Context) :
    BasePresenter<JoystickSettingsContract.View, IModel>(view, null), TagProvider, JoystickSettingsContract.Presenter {
    /**
     * Yields properties only while the device reports itself connected, and null otherwise,
     * including when there is no device.
     */
    private val deviceProperties: BleProperties?
        get() = if (device?.isConnected == true) {
            device!!.properties
        } else {
            null
        }

    // The backing field is never assigned, so a new requester is created on each access while a device is present
    private var joystickRequester: ExtensionRequester<JoystickSetting, JoystickSetting>? = null
        get() {
            // With no device the getter falls through to the null field, which is what makes the
            // checks in get and set skip the request.
            if (device != null && field == null) {
                return Gimbal.getInstance().extensionRequesterFactory.getJoystickSettingRequester(device!!)
            }
            return field
        }

    override fun onAttach() {
        get()
    }

    override fun get() {
        // The null check and the call below each go through the getter, so each may obtain its own
        // requester from the factory.
        if (joystickRequester != null) {
            view?.showLoading()
            // The flag is true only for a connected device whose protocolType is 2; a disconnected
            // device always sends false.
            joystickRequester?.get(deviceProperties?.protocolType == 2, object : OnGetCallback<JoystickSetting> {
                override fun onSuccess(params: JoystickSetting) {
                    view?.hideLoading()
                    view?.updateParams(params)
                }

                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: $msg")
                    view?.hideLoading()
                    // A failed read ends with a toast instead of a view prompt, after the loading
                    // state is cleared.
                    ToastUtils.showShort(AppResources.GimbalResIds.read_fail)
                }
            })
        }
    }

    override fun set(rockerSetting: JoystickSetting) {
        if (joystickRequester != null) {
            view?.showLoading()
            // A new JoystickSetting is built from the four fields, so the requester never receives
            // the caller's instance itself.
            joystickRequester?.set(
                JoystickSetting(
                    rockerSetting.courseReverse,
                    rockerSetting.courseSpeed,
                    rockerSetting.pitchReverse,
                    rockerSetting.pitchSpeed
                ),
                object : OnSetCallback {
                    override fun onFail(msg: String) {
                        Logger.d(logTag(), "onFail: $msg")
                        view?.hideLoading()
                        view?.showGetFailedPrompt()
                    }

                    override fun onSuccess() {
                        view?.hideLoading()
                        view?.showSetSuccessPrompt()
                    }
                }
            )
        }
    }
}
