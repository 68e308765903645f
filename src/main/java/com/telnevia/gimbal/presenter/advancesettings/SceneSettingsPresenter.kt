/*
 * Reads and writes the gimbal's shooting scene for the scene settings screen. On attach it loads
 * the current scene, and set sends a chosen one. Both paths show loading on the view and run
 * through a requester from the library factory. Their callbacks then hide loading and either pass
 * the scene to the view or show a success or failure prompt.
 */
package com.telnevia.gimbal.presenter.advancesettings

import android.content.Context

import cn.wandersnail.commons.util.Logger

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.advancesettings.SceneSettingsContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class SceneSettingsPresenter(view: SceneSettingsContract.View, var context: Context) :
    BasePresenter<SceneSettingsContract.View, IModel>(view, null),
    SceneSettingsContract.Presenter,
    TagProvider {

    /**
     * createShootingSceneRequester builds a requester only while this field is null.
     */
    private var shootingSceneRequester: ExtensionRequester<ShootingScene, ShootingScene>? = null

    /**
     * Device properties only while a device is attached and connected, otherwise null.
     */
    private val connectedProperties: BleProperties?
        get() = if (device != null && device!!.isConnected()) device!!.properties else null

    /**
     * Returns a factory-built requester when a device is attached and the field is null, otherwise
     * null, which makes get and set skip the request entirely.
     */
    private fun createShootingSceneRequester(): ExtensionRequester<ShootingScene, ShootingScene>? {
        if (device != null && shootingSceneRequester == null) {
            return Gimbal.instance.extensionRequesterFactory.getShootingSceneRequester(device!!)
        }
        return null
    }

    /**
     * Reads the scene as soon as the view is attached.
     */
    override fun onAttach() {
        get()
    }

    override fun get() {
        // The first factory call serves only as a check, and the read goes through a second
        // requester. Its flag is true only for protocol type 2; with no connected properties the
        // comparison yields false.
        if (createShootingSceneRequester() != null) {
            // 显示加载对话框
            getView()?.showLoading()
            // 获取
            createShootingSceneRequester()?.get(
                connectedProperties?.protocolType == 2,
                object : OnGetCallback<ShootingScene> {
                    override fun onSuccess(params: ShootingScene) {
                        Logger.d(logTag(), "getParams " + params.mode)
                        getView()?.hideLoading()
                        getView()?.updateParams(params)
                    }

                    override fun onFail(msg: String) {
                        Logger.d(logTag(), "onFail: " + msg)
                        getView()?.hideLoading()
                        getView()?.showGetFailedPrompt()
                    }
                })
        }
    }

    /**
     * Sends the whole ShootingScene in one write; the view then gets only a prompt, not refreshed
     * values.
     */
    override fun set(scene: ShootingScene) {
        if (createShootingSceneRequester() != null) {
            // 显示加载对话框
            getView()?.showLoading()
            createShootingSceneRequester()?.set(scene, object : OnSetCallback {
                override fun onSuccess() {
                    Logger.d(logTag(), "onSuccess")
                    getView()?.hideLoading()
                    getView()?.showSetSuccessPrompt()
                }

                override fun onFail(msg: String) {
                    Logger.d(logTag(), "onFail: " + msg)
                    getView()?.hideLoading()
                    getView()?.showSetFailedPrompt()
                }
            })
        }
    }
}
