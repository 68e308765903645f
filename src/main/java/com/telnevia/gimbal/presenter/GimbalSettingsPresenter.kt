/*
 * Loads and saves gimbal follow parameters for a settings screen through a parameter requester
 * built by the Gimbal library factory. On attach it reads the parameters once. The reply is split
 * into a shooting scene, a four-value follow setting and the two reverse flags, and each is handed
 * to the view separately. The course and pitch speed values from that reply are kept in fields and
 * written back unchanged by both set overloads, so a set before any successful get sends zeros for
 * them. Which parameter names are requested depends on whether the connected device supports
 * shooting scenes.
 */
package com.telnevia.gimbal.presenter

import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.GimbalSettingsContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.extensions.request.ExtensionRequester
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

class GimbalSettingsPresenter(view: GimbalSettingsContract.View) : BasePresenter<GimbalSettingsContract.View, IModel>(view, null), GimbalSettingsContract.Presenter {
    // 请求器
    private var requester: ExtensionRequester<Map<String, Any>, Map<String, Any>>? = null

    // 当前航向减速度
    private var courseSpeed = 0

    // 当前俯仰减速度
    private var pitchSpeed = 0

    /**
     * Null when there is no device or it is not connected, so isShootingSceneSupported then sees
     * no scene property.
     */
    private val connectedProperties: BleProperties?
        /**
         * 获取已连接设备的属性
         *
         * @return 属性，未连接时为null
         */
        get() = if (device != null && device!!.isConnected) {
            device!!.properties
        } else null

    /**
     * 创建参数请求器，用于获取和设置参数
     *
     * @return 参数请求器
     */
    private fun createParamsRequester(): ExtensionRequester<Map<String, Any>, Map<String, Any>>? {
        // Returns null when there is no device or the requester field is already set. Otherwise it
        // asks the factory for a requester over the parameter names collected below.
        if (device != null && requester == null) {
            // 添加需要获取的参数
            val params = ArrayList<String>()

            // 支持拍摄场景时请求拍摄场景参数，否则请求死区和跟随速度这四个参数
            if (isShootingSceneSupported()) {
                // The scene name replaces the four dead-area and follow-speed names, so a
                // scene-capable device is not asked for those values.
                params.add(DeviceUtils.getString(R.string.gcn_shootingScene))
            } else {
                params.add(Cache.getUserParamCacheName(14)) // 俯仰死区
                params.add(Cache.getUserParamCacheName(18)) // 航向死区
                params.add(Cache.getUserParamCacheName(15)) // 俯仰跟随速度
                params.add(Cache.getUserParamCacheName(19)) // 航向跟随速度
            }
            // These four names are requested in both cases, and both set overloads write the same
            // four keys back.
            params.add(Cache.getUserParamCacheName(11)) // 航向反向
            params.add(Cache.getUserParamCacheName(10)) // 俯仰反向
            params.add(Cache.getUserParamCacheName(13)) // 航向速度
            params.add(Cache.getUserParamCacheName(12)) // 俯仰速度
            val factory = Gimbal.getInstance().extensionRequesterFactory
            return factory.getParamsRequester(device!!, params)
        }
        return null
    }

    // 创建时获取参数
    override fun onAttach() {
        get()
    }

    /**
     * 获取云台参数
     */
    override fun get() {
        // requester有可能为空
        if (createParamsRequester() != null && device != null) {
            view?.showLoading()
            // The first argument is true only for protocolType 2, and it is false when the device
            // has no properties. What the flag selects is left to the requester.
            createParamsRequester()?.get(device?.properties?.protocolType == 2, object : OnGetCallback<Map<String, Any>> {
                override fun onSuccess(params: Map<String, Any>) {
                    view?.hideLoading()
                    view?.onGetSuccess()
                    // A missing key gives null here, which skips the scene update.
                    val scene = params[DeviceUtils.getString(R.string.gcn_shootingScene)] as ShootingScene?
                    if (scene != null) {
                        Logger.d(TAG, "get::scene-mode: ${scene.mode}, scene-dead:${scene.deadArea}, scene-speed:${scene.speed}, scene-supportCustom:${scene.isSupportCustomMode}")
                        view?.updateParams(scene)
                    }
                    val pitchDeadLevel = params[Cache.getUserParamCacheName(14)]
                    val courseDeadLevel = params[Cache.getUserParamCacheName(18)]
                    val pitchSpeedLevel = params[Cache.getUserParamCacheName(15)]
                    val courseSpeedLevel = params[Cache.getUserParamCacheName(19)]
                    // All four follow values must be present, or the view gets no FollowSetting.
                    // The constructor takes course dead, course speed, pitch dead and pitch speed
                    // in that order, which is not the order the names were requested in.
                    if (pitchDeadLevel != null && courseDeadLevel != null && pitchSpeedLevel != null && courseSpeedLevel != null) {
                        Logger.d(TAG, "get::courseDeadArea: $courseDeadLevel, courseFollowSpeed:$courseSpeedLevel, pitchDeadArea:$pitchDeadLevel, pitchFollowSpeed:$pitchSpeedLevel")
                        val followSetting = FollowSetting(
                                courseDeadLevel as Int,
                                courseSpeedLevel as Int,
                                pitchDeadLevel as Int,
                                pitchSpeedLevel as Int
                        )
                        view?.updateParams(followSetting)
                    }
                    // A missing or non-Int reverse flag counts as 0, so the view always receives
                    // two values.
                    var courseReverse = params[Cache.getUserParamCacheName(11)] as? Int
                    if (courseReverse == null) {
                        courseReverse = 0
                    }
                    var pitchReverse = params[Cache.getUserParamCacheName(10)] as? Int
                    if (pitchReverse == null) {
                        pitchReverse = 0
                    }
                    val courseSpeed = params[Cache.getUserParamCacheName(13)] as? Int
                    // These are kept for the set overloads. For example, a reply with course speed
                    // 5 and pitch speed 3 makes a later set send 5 and 3 back. A missing value is
                    // sent as 0.
                    this@GimbalSettingsPresenter.courseSpeed = courseSpeed ?: 0
                    val pitchSpeed = params[Cache.getUserParamCacheName(12)] as? Int
                    this@GimbalSettingsPresenter.pitchSpeed = pitchSpeed ?: 0
                    Logger.d(TAG, "get::courseReverse: $courseReverse, pitchReverse:$pitchReverse, courseSpeed:${this@GimbalSettingsPresenter.courseSpeed}, pitchSpeed:${this@GimbalSettingsPresenter.pitchSpeed}")
                    view?.updateParams(courseReverse, pitchReverse)
                }

                // On failure the loading indicator is hidden and the stored speed fields keep
                // their previous values.
                override fun onFail(msg: String) {
                    Logger.d(TAG, "onFail: $msg")
                    view?.hideLoading()
                    view?.showGetFailedPrompt()
                }
            })
        }
    }

    /**
     * 设置参数
     */
    private fun sendSettings(params: Map<String, Any>) {
        // Both set overloads check for a requester before calling this, because only the
        // requester's callbacks hide the loading indicator shown here.
        view?.showLoading()
        createParamsRequester()?.set(params, object : OnSetCallback {
            override fun onFail(msg: String) {
                Logger.d(TAG, "onFail: $msg")
                view?.hideLoading()
                view?.showSetFailedPrompt()
            }

            override fun onSuccess() {
                view?.hideLoading()
                view?.showSetSuccessPrompt()
            }
        })
    }

    /**
     * 是否支持拍摄场景
     */
    override fun isShootingSceneSupported(): Boolean {
        // Reports support when the device accepts either the normal or the custom scene property,
        // and returns false when there is no device.
        val properties = connectedProperties
        val sceneProps = properties?.shootingSceneProperty
        return (device?.isPropertySupported(sceneProps?.normal) == true
                || device?.isPropertySupported(sceneProps?.custom) == true)
    }

    /**
     * 设置参数，使用拍摄场景设置
     *
     * @param scene 拍摄场景
     */
    override fun set(scene: ShootingScene, courseReverse: Int, pitchReverse: Int) {
        // requester有可能为空
        if (createParamsRequester() != null && device != null) {
            // Sends the scene together with both reverse flags and the stored speeds. The
            // dead-area and follow-speed keys are left out, matching what get requests from
            // scene-capable devices.
            val params: MutableMap<String, Any> = HashMap()
            params[DeviceUtils.getString(R.string.gcn_shootingScene)] = scene
            params[Cache.getUserParamCacheName(11)] = courseReverse
            params[Cache.getUserParamCacheName(10)] = pitchReverse
            // These speeds come from the last successful get, not from the caller.
            params[Cache.getUserParamCacheName(13)] = courseSpeed
            params[Cache.getUserParamCacheName(12)] = pitchSpeed
            Logger.d(TAG, "set::scene-mode: ${scene.mode}, scene-dead:${scene.deadArea}, scene-speed:${scene.speed}, courseReverse:$courseReverse, pitchReverse:$pitchReverse")
            sendSettings(params)
        }
    }

    /**
     * 设置参数，使用跟随设置
     *
     * @param followSetting 跟随设置
     */
    override fun set(followSetting: FollowSetting, courseReverse: Int, pitchReverse: Int) {
        // requester有可能为空
        if (createParamsRequester() != null && device != null) {
            // Writes the same eight names that createParamsRequester requests when shooting scenes
            // are unsupported.
            val params: MutableMap<String, Any> = HashMap()
            params[Cache.getUserParamCacheName(14)] = followSetting.pitchDead
            params[Cache.getUserParamCacheName(18)] = followSetting.courseDead
            params[Cache.getUserParamCacheName(15)] = followSetting.pitchSpeed
            params[Cache.getUserParamCacheName(19)] = followSetting.courseSpeed
            params[Cache.getUserParamCacheName(11)] = courseReverse
            params[Cache.getUserParamCacheName(10)] = pitchReverse
            params[Cache.getUserParamCacheName(13)] = courseSpeed
            params[Cache.getUserParamCacheName(12)] = pitchSpeed
            Logger.d(TAG, "set::pitchDead: ${followSetting.pitchDead}, courseDead:${followSetting.courseDead}, pitchSpeed:${followSetting.pitchSpeed}, courseSpeed:${followSetting.courseSpeed}, courseReverse:$courseReverse, pitchReverse:$pitchReverse")
            sendSettings(params)
        }
    }

    companion object {
        private const val TAG = "SceneSettingsPresenter"
    }
}
