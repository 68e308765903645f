/*
 * Implements the gimbal service by routing calls to shared singletons. Observer registration goes
 * to GimbalStateObserverable, and scan and settings requests open dialogs or activities. Set and
 * push commands go through GimbalModule's requesters, and parameter reads go through the Gimbal
 * extension requester factory. Device calls act on BleManager.latestDevice and do nothing when it
 * is null. Read results arrive asynchronously through the passed-in lambdas, which are never
 * called on failure; failures are only logged.
 */
package com.telnevia.gimbal.model

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import cn.wandersnail.commons.util.Logger
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.model.entity.GimbalSettingFuncProperty
import com.telnevia.gimbal.ui.activity.GimbalAdvanceSettingsActivity
import com.telnevia.gimbal.ui.activity.RemoteJoystickActivity
import com.telnevia.gimbal.ui.dialog.GimbaSettingsDialog
import com.telnevia.gimbal.ui.dialog.ScanConnectDialog
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.JoystickSetting
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.factory.ExtensionRequesterFactory
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.router.gimbal.GimbalStateObserver
import com.telnevia.router.gimbal.IGimbalService

/**
 * 对外接口实现
 *
 * @see IGimbalService
 */
internal class GimbalServiceImpl(private val gimbalModule: GimbalModule) : IGimbalService, TagProvider {
    /**
     * Holds the most recently shown scan dialog, and each goScan call replaces it with a new one.
     */
    private var scanConnectDialog: ScanConnectDialog? = null
    /**
     * Taken once at construction from the Gimbal singleton and reused for every parameter read.
     */
    private val requesterFactory: ExtensionRequesterFactory = Gimbal.getInstance().extensionRequesterFactory
    override fun register(observer: GimbalStateObserver) {
        GimbalStateObserverable.getInstance().addObserver(observer)
    }

    override fun unregister(observer: GimbalStateObserver) {
        GimbalStateObserverable.getInstance().removeObserver(observer)
    }

    override fun goScan(activity: FragmentActivity) {
        scanConnectDialog = ScanConnectDialog(activity).apply { show() }
    }

    override fun goSettings(activity: FragmentActivity) {
        // A null latest device counts as disconnected, because the ?. chain yields null, which is
        // not true.
        if (BleManager.latestDevice?.isConnected != true) {
            BaseActivity.showMsgDialog(activity, AppResources.GimbalResIds.please_connect_gimbal, android.R.string.ok, null)
        } else {
            // The check above has shown latestDevice to be non-null and connected, which the !!
            // relies on.
            val device = BleManager.latestDevice!!
            if (device.properties.model == "PocketV" || device.properties.model == "VLOGmini") {
                val firmwareVersion = Gimbal.getInstance().getCache(device).getFirmwareVersion(Firmware.Type.GIMBAL)
                // Advanced settings open only for PocketV with a known gimbal firmware version
                // code of at least 1127. For example, PocketV at 1126, PocketV with no cached
                // version, or VLOGmini at any version opens RemoteJoystickActivity.
                val intent = if (firmwareVersion != null && firmwareVersion.versionCode() >= 1127 && device.properties.model == "PocketV") {
                    Intent(activity, GimbalAdvanceSettingsActivity::class.java).apply {
                        val property = GimbalSettingFuncProperty()
                        // The remote joystick mode (the 11th flag) is switched off for this screen;
                        // the property reaches the activity under the key "property".
                        property.remoteJoystickMode = false
                        putExtra("property", property)
                    }
                } else {
                    Intent(activity, RemoteJoystickActivity::class.java)
                }
                activity.startActivity(intent)
            } else {
                // Any model other than PocketV or VLOGmini gets the settings dialog instead of an
                // activity.
                GimbaSettingsDialog(activity).show()
            }
        }
    }

    override fun setFollowMode(mode: Int) {
        // Each call takes the general request builder, adds one SetRequest and executes the batch
        // as a set.
        val requestBuilder = GimbalModule.getInstance().getRequesterProvider().generalRequestBuilder
        requestBuilder.addRequest(SetRequest(54, mode))
        requestBuilder.buildAndExecSet()
    }

    override fun resetGimbal() {
        val requestBuilder = GimbalModule.getInstance().getRequesterProvider().generalRequestBuilder
        // Same pattern as setFollowMode, but with fixed arguments.
        requestBuilder.addRequest(SetRequest(55, 2))
        requestBuilder.buildAndExecSet()
    }

    override fun pushCameraModeChange(mode: Int) {
        GimbalModule.getInstance().getPushRequester().pushCameraMode(mode)
    }

    override fun controlJoystick(roll: Boolean, course: Int, pitch: Int) {
        GimbalModule.getInstance().getPushRequester().controlJoystick(roll, course, pitch)
    }

    override fun notifyJoyCtrlMenuState(opened: Boolean) {
        // The pusher is looked up on every call with this service's module.
        AppStatusPusher.getInstance(gimbalModule).status.setMenuOpened(opened)
    }

    override fun notifySmartFollowCompositionState(inComposition: Boolean) {
        AppStatusPusher.getInstance(gimbalModule).status.setSmartFollowInComposition(inComposition)
    }

    /**
     * The callback receives course reverse, course speed, pitch reverse and pitch speed in that
     * order. It is called only on success, and without a latest device nothing happens.
     */
    override fun getJoystickParams(callback: (Int, Int, Int, Int) -> Unit) {
        val device = BleManager.latestDevice
        if (device != null) {
            requesterFactory.getJoystickSettingRequester(device).get(true, object : OnGetCallback<JoystickSetting> {
                override fun onSuccess(params: JoystickSetting) {
                    Logger.e("getJoystickSetting", "params.courseReverse:" +
                            params.courseReverse + ", params.courseSpeed:" +
                            params.courseSpeed + ", params.pitchReverse:" +
                            params.pitchReverse + ", params.pitchSpeed:" +
                            params.pitchSpeed + " ")
                    callback(
                            params.courseReverse, params.courseSpeed,
                            params.pitchReverse, params.pitchSpeed)
                }

                override fun onFail(msg: String) {
                    Logger.e(logTag(), msg)
                }
            })
        }
    }

    override fun getGimbalInstallationMode(callback: (Int) -> Unit) {
        val device = BleManager.latestDevice
        if (device != null) {
            // The parameter name comes from a string resource, and the same string is the key used
            // to read the result map.
            requesterFactory.getParamsRequester(
                    device, listOf(DeviceUtils.getString(AppResources.GimbalResIds.gcn_installationMethod))
            ).get(true, object : OnGetCallback<Map<String, Any?>> {
                override fun onSuccess(params: Map<String, Any?>) {
                    callback(params[DeviceUtils.getString(AppResources.GimbalResIds.gcn_installationMethod)] as Int)
                }

                override fun onFail(msg: String) {
                    Logger.e(logTag(), msg)
                }
            })
        }
    }

    /**
     * Returns false when there is no latest device or no joystick control property, or when the
     * flag is false or null. The two log lines only trace these values.
     */
    override fun isPitchSameAsVb2(): Boolean {
        Logger.e("isPitchSameAsVb2", " Device: " + BleManager.latestDevice)
        Logger.e("isPitchSameAsVb2", " isPitchSameAsVb2: " + BleManager.latestDevice?.properties?.joystickControlProperty?.isPitchSameAsVb2)
        return BleManager.latestDevice?.properties?.joystickControlProperty?.isPitchSameAsVb2 == true
    }
}
