/*
 * Drives the joystick control screen by tying the view to three models (joystick motion, camera
 * parameters and follow mode), all built in initialize for the current gimbal device. Until
 * initialize succeeds the models stay null, so most calls do nothing. Gimbal and BLE events reach
 * an inner observer registered in onAttach, and the models report through a listener and a
 * callback set on them; each forwards results to the view. onDetach unregisters the observer and
 * EventBus, stops or destroys the models and clears pending handler posts.
 */
package com.telnevia.gimbal.presenter

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.http.converter.NothingConverter
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.contract.JoystickControlContract
import com.telnevia.gimbal.model.CameraParamsModel
import com.telnevia.gimbal.model.CameraParamsModelImpl
import com.telnevia.gimbal.model.FollowModeModel
import com.telnevia.gimbal.model.FollowModeModelImpl
import com.telnevia.gimbal.model.JoystickControlModel
import com.telnevia.gimbal.model.JoystickControlModelImpl
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.GimbalParam
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class JoystickControlPresenter(view: JoystickControlContract.View) : BasePresenter<JoystickControlContract.View, IModel>(view, null), JoystickControlContract.Presenter {
    private var joystickModel: JoystickControlModel? = null
    private var cameraParamsModel: CameraParamsModel? = null
    private var followModeModel: FollowModeModel? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last camera mode uploaded to the cloud, starting at -1 so that the first reported source
     * mode other than -1 is posted.
     */
    private var cameraMode = -1
    /**
     * Last raw battery level passed on; -1 means none yet, and readings of -1 are ignored.
     */
    private var batLevel = -1
    private val cloudRequester = CloudRequester()
    /**
     * A single instance, so that onDetach unregisters the same object onAttach registered.
     */
    private val eventObserver = GimbalEventListener()

    override fun onAttach() {
        Gimbal.getInstance().registerObserver(eventObserver)
    }

    override fun onDetach() {
        Gimbal.getInstance().unregisterObserver(eventObserver)
        joystickModel?.stop()
        cameraParamsModel?.onDestroy()
        followModeModel?.onDestroy()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Falls back to "Unknown" before initialize has built the camera model.
     */
    override fun getConnectedCameraTypeName(): String {
        return cameraParamsModel?.connectedCameraTypeName ?: "Unknown"
    }

    override fun getKeyboardFirmwareType() {
        cameraParamsModel?.getKeyboardFirmwareType()
    }

    override fun getKeyboardFirmwareVersion() {
        cameraParamsModel?.getKeyboardFirmwareVersion()
    }

    @SuppressLint("UseSparseArrays")
    override fun getSupportedModes(): List<Int?> {
        val modeMaps = HashMap<Int, Int?>()
        val device = getDevice()
        if (device != null) {
            device.properties?.followModeProperty?.supportedValues?.let {
                for (i in 0 until it.size()) {
                    val key = it.keyAt(i)
                    if (device.isPropertySupported(it.valueAt(i)))
                        modeMaps[key] = key
                }
            }
        }

        if (device != null && device.isPropertySupported(device.properties.defaultModeGimbalPowerOnProperty)) {
            // 79: config request, 14: default mode parameter
            Gimbal.getInstance().getCache(device).getSysParam(79, 14)?.let {
                if (device.properties.model == "PocketV" && it == 1)
                    modeMaps[0] = 2
            }
        }
        return modeMaps.values.toList()
    }

    override fun initialize(activity: FragmentActivity): Boolean {
        val device = getDevice()
        // Without a connected device the screen is closed and no model is created.
        if (device == null) {
            view?.exit()
            return false
        }
        GimbalModule.getInstance().enableGimbalEventListener(activity)
        joystickModel = JoystickControlModelImpl(device)
        cameraParamsModel = CameraParamsModelImpl(device)
        cameraParamsModel!!.setCameraParamsListener(CameraParamsListener())
        followModeModel = FollowModeModelImpl(device)
        cameraParamsModel!!.onCreate()
        followModeModel!!.onCreate()
        // The view receives the model's current mode before the camera parameters are requested.
        view?.onFollowModeChange(followModeModel!!.mode)
        cameraParamsModel!!.getParams()
        // Registers for onBroadcastAction; onDetach undoes this.
        EventBus.getDefault().register(this)
        followModeModel!!.setCallback(FollowModeCallbackImpl())

        //在摇杆控制界面，需要获取并显示上一次设置的跟随模式
        val cache = Gimbal.getInstance().getCache(device)
        // When the device supports a default power-on mode, views refresh here only if that
        // parameter is already cached. Otherwise the refresh waits for
        // GimbalEventListener.onResponse to see parameter 14 arrive.
        if (device.isPropertySupported(device.properties.defaultModeGimbalPowerOnProperty)) {
            cache.getSysParam(
                79,
                14
            )
                ?.let {
                    view?.updateFollowModeViews()
                }
        } else {
            view?.updateFollowModeViews()
        }
        return true
    }

    override fun isAdvanceSettingSupported(): Boolean {
        // PocketV needs a gimbal firmware version code of at least 1127; VLOGmini is never
        // supported; other models always are. For example, PocketV at 1126 reaches the last line
        // and gets false.
        val device = getDevice() ?: return false
        val cache = Gimbal.getInstance().getCache(device)
        val firmwareVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)
        if (firmwareVersion != null && firmwareVersion.versionCode() >= 1127
                && device.properties.model == "PocketV") {
            return true
        }
        return device.properties.model != "PocketV" && device.properties.model != "VLOGmini"
    }

    override val isCameraConnectionSupported: Boolean
        get() {
            val cameraConnectionProperty = getDevice()?.properties?.cameraConnectionProperty
            return cameraConnectionProperty != null && cameraConnectionProperty.isSupported
        }

    override val isKeyboardFirmwareTypeGet: Boolean
        get() = cameraParamsModel?.isKeyboardFirmwareTypeGet == true

    override val isRollControlSupported: Boolean
        get() {
            val device = getDevice()
            return device != null && device.isPropertySupported(device.properties.joystickRollControlProperty)
        }

    /**
     * Reads the device twice; false when there is no device.
     */
    override val isTimelapsePathSupported: Boolean
        get() = getDevice()?.isPropertySupported(getDevice()?.properties?.timelapsePathProperty) == true

    override fun move(
        roll: Boolean,
        degree: Int,
        moveRadius: Int,
        totalRadius: Int
    ) {
        joystickModel?.move(roll, degree, moveRadius, totalRadius)
    }

    /**
     * Pauses joystick output when the screen stops; resetPosition or setFollowMode start it again.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        joystickModel?.pause()
    }

    override fun readNecessaryParams() {
        cameraParamsModel?.getParams()
    }

    /**
     * Moves back to the initial position, then restarts joystick output.
     */
    override fun resetPosition() {
        joystickModel?.setToInitialPosition()
        joystickModel?.start()
    }

    override fun setFollowMode(mode: Int) {
        followModeModel?.mode = mode
        // The joystick model restarts only on devices whose protocolType is 0.
        startJoystickModel()
    }

    override fun switchCameraMode() {
        cameraParamsModel?.switchCameraMode()
    }

    /**
     * Runs on the main thread for any String event posted on the default EventBus; only the
     * restore-defaults action is handled.
     */
    @Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onBroadcastAction(action: String) {
        if ("com.telnevia.gimbal.RESTORE_DEFAULT_SETTINGS" == action) {
            if (cameraParamsModel != null && cameraParamsModel!!.supportConnectCamera()) {
                // The firmware type is re-read 300 ms after settings are restored, and only when
                // camera connection is supported. The pending post is cleared in onDetach.
                handler.postDelayed({ cameraParamsModel?.getKeyboardFirmwareType() }, 300L)
            }
        }
    }

    private inner class FollowModeCallbackImpl : FollowModeModel.FollowModeCallback {
        override fun onGimbaleState(state: GimbalState) {
            // Skips unknown (-1) and unchanged levels, so the view updates only on a real change.
            // A negative index from getBatteryLevel is dropped; otherwise the view gets it
            // one-based, so index 2 shows as 3.
            if (state.batLevel != -1 && state.batLevel != batLevel) {
                batLevel = state.batLevel
                val levelIndex = UpdateLogExporter.getBatteryLevel(getDevice()!!, state.batLevel)
                if (levelIndex >= 0)
                    view?.run {
                        onGimbalBatLevel(levelIndex + 1)
                    }

            }
        }

        override fun onModeChange(mode: Int) {
            view?.onFollowModeChange(mode)
        }

        override fun onModeSetResult(isSuccessful: Boolean) {

        }
    }

    private inner class GimbalEventListener : EventObserver, GimbalEventObserver {

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onConnectionStateChanged(device: Device) {
            if (device.isDisconnected())
                view?.run {
                    onGimbalDisconnected()
                }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onNotificationChanged(request: Request, success: Boolean) {
            if (success)
                view?.run {
                    onGimbalConnected()
                }
        }

        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // 2: config response, 79: config request
            if (event.respType != 2
                || event.requestId != 79
            ) return
            // Config responses to request 79 are expected to carry a GimbalParam.
            val param = event.data as GimbalParam
            // 14: default mode parameter
            if (event.result && param.paramId == 14)
            //任意模式更新  视图
                view?.run {
                    updateFollowModeViews()
                }
        }
    }

    private inner class CameraParamsListener : CameraParamsModel.OnCameraPamaraListener {
        override fun onCameraConnectionSateChange(isCameraConnected: Boolean) {
            view?.run {
                onCameraConnectionSateChange(isCameraConnected)
            }
        }

        override fun onCameraModeChange(sourceMode: Int, newMode: Int) {
            // Uploads only when the source mode differs from the last one uploaded, so two reports
            // with source mode 1 post once. The view receives newMode on every report while a
            // camera is connected, whether or not an upload happened.
            if (cameraMode != sourceMode && getDevice() != null) {
                cameraMode = sourceMode
                postCameraMode(getDevice()!!.name, cameraMode)
            }
            if (cameraParamsModel!!.isCameraConnected) {
                view?.run {
                    onCameraModeChange(newMode)
                }
            }
        }

        override fun onKeyboardFirmwareTypeGet(type: Int?) {
            // Loading shown by onKeyboardFirmwareTypeReading ends here; a null type means the read
            // failed.
            view?.hideLoading()
            if (type == null) {
                view?.showGetKeyboardFirmwareTypeFail()
            }
        }

        override fun onKeyboardFirmwareTypeReading() {
            view?.showLoading()
        }
    }

    private fun startJoystickModel() {
        // Starts joystick output only when the device reports protocolType 0; otherwise nothing
        // happens.
        getDevice()?.run {
            properties?.takeIf { it.protocolType == 0 }?.run {
                joystickModel?.start()
            }
        }

    }

    /**
     * Builds the upload from the app-info fields, then adds action code 1006, the device name as
     * pn and the camera mode as t. No callback is passed, so nothing here reads the response.
     */
    private fun postCameraMode(pn: String, t: Int) {
        val map = hashMapOf<String, Any>()
        cloudRequester.fillAppInfoParams(map)
        map["action"] = 1006
        map["pn"] = pn
        map["t"] = t
        cloudRequester.post(map, NothingConverter(), null)
    }
}
