/*
 * Tracks the BLE gimbal connection for one bound activity: it shows an alert when a working
 * connection drops or the gimbal sends a shutdown warning, and it posts connection-timeout and
 * firmware-version reports to the cloud. listen() binds the activity and joins its lifecycle.
 * onStart seeds the stored connection state and registers for gimbal events, and onStop
 * unregisters, so callbacks arrive only while the activity is started. Once notifications are
 * enabled it queries parameters, and a successful response with id 20 triggers the version report
 * and, on some devices, a system-parameter query.
 */
package com.telnevia.gimbal.model

import android.content.Context
import android.os.PowerManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.http.converter.NothingConverter
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import com.telnevia.data.remote.CloudRequester
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.ActionsOtaActivity
import com.telnevia.gimbal.ui.activity.FirmwareUpdateActivity
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SysParamGetRequest
import java.lang.ref.WeakReference

/**
 * 云台蓝牙事件监听器
 */
class GimbalEventListener : IGimbalEventListener, EventObserver, GimbalEventObserver,
    DefaultLifecycleObserver {
    /**
     * Held weakly so the listener does not keep the activity alive; once it is cleared, listen()
     * accepts a new activity.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    private val cloudRequester = CloudRequester()
    private var bluetoothDialog: DefaultAlertDialog? = null
    private var shutdownDialog: DefaultAlertDialog? = null
    /**
     * Holds the previous state, seeded in onStart and overwritten after every state callback; the
     * disconnect dialog depends on comparing against it.
     */
    private var connectionState = ConnectionState.DISCONNECTED

    private fun showBluetoothDisconnectedDialog() {
        activityRef?.get()?.let {
            val powerManager = it.applicationContext?.getSystemService(Context.POWER_SERVICE)
                    as? PowerManager
            // 当屏幕点亮时才显示
            if (powerManager?.isInteractive == true) {
                // Built once and reused, so repeated disconnects show the same dialog rather than
                // stacking new ones.
                if (bluetoothDialog == null) {
                    bluetoothDialog = DefaultAlertDialog(it)
                        .setMessage(R.string.msg_bt_disconnected)
                        .setPositiveButton(android.R.string.ok, null)
                }
                bluetoothDialog!!.show()
            }
        }
    }

    private fun showShutdownWarning(code: Int) {
        activityRef?.get()?.let {
            val powerManager = it.applicationContext.getSystemService(Context.POWER_SERVICE)
                    as? PowerManager
            // 当屏幕点亮时才显示
            if (powerManager?.isInteractive == true) {
                if (shutdownDialog == null) {
                    shutdownDialog = DefaultAlertDialog(it)
                        .setTitle(R.string.gimbal_shutdown_warning)
                        .setPositiveButton(android.R.string.ok, null)
                }
                val array = it.resources.getStringArray(R.array.gimbal_error)
                // The warning code indexes the gimbal_error string array; a code equal to or
                // larger than the array size falls back to the generic unknown text.
                val msg = if (code < array.size) {
                    array[code]
                } else {
                    it.getString(R.string.unknown)
                }
                // The message is reset on every call because the dialog is reused; for example,
                // code 3 shows the third-index entry followed by "(3)".
                shutdownDialog!!.setMessage("$msg($code)")
                shutdownDialog!!.show()
            }
        }
    }

    private fun reportConnectTimeout(model: String, step: Int) {
        // Both report methods start from the shared app-info parameters, add an action id and
        // device fields, and discard the response.
        val params = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(params)
        params["action"] = 1005
        params["pn"] = model
        params["s"] = step
        cloudRequester.post(params, NothingConverter(), null)
    }

    private fun reportFirmwareVersion(model: String, address: String, protocolVersion: Int, fwVersion: Int) {
        val params = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(params)
        params["action"] = 1004
        params["pn"] = model
        params["pm"] = address
        params["p"] = protocolVersion
        params["v"] = fwVersion
        cloudRequester.post(params, NothingConverter(), null)
    }

    override fun listen(activity: FragmentActivity) {
        // Binds only when no live activity is held, so calling again while the first activity
        // exists does nothing.
        if (activityRef?.get() == null) {
            activityRef = WeakReference(activity)
            activity.lifecycle.addObserver(this)
        }
    }

    @Observe
    @RunOn(ThreadMode.BACKGROUND)
    override fun onConnectTimeout(device: Device, type: Int) {
        // Maps timeout type 1 to step 0 and type 2 to step 1; any other type yields -1 and is not
        // reported.
        val result = when (type) {
            1 -> 0
            2 -> 1
            else -> -1
        }
        if (result >= 0) {
            reportConnectTimeout(device.name, result)
        }
    }

    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onConnectionStateChanged(device: Device) {
        when (device.connectionState) {
            ConnectionState.SERVICE_DISCOVERED -> {
                // 重新连接后关闭弹窗
                if (activityRef?.get() != null) {
                    bluetoothDialog?.dismiss()
                    shutdownDialog?.dismiss()
                }
            }
            ConnectionState.DISCONNECTED -> {
                // Only a drop from SERVICE_DISCOVERED counts, so repeated DISCONNECTED events or
                // failed first attempts show nothing; disconnects are also silent while either
                // firmware update screen is open.
                if (connectionState == ConnectionState.SERVICE_DISCOVERED
                    && AppHolder.getInstance().getActivity(FirmwareUpdateActivity::class.java.name) == null
                    && AppHolder.getInstance().getActivity(ActionsOtaActivity::class.java.name) == null
                ) {
                    showBluetoothDisconnectedDialog()
                }
            }
            else -> {}
        }
        // Must come after the when block so the check above still sees the previous state.
        connectionState = device.connectionState
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
    }

    @Observe
    @RunOn(ThreadMode.BACKGROUND)
    override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
        // Runs only when notifications are turned on; series 8 devices get no query, and category
        // 1 devices request id 4 or 28 depending on protocolType.
        if (isEnabled) {
            val device = request.device as BleDevice
            if (device.properties.series == 8) {
                return
            }
            val manager = Gimbal.getInstance().getRequesterProvider(device)
            if (device.properties.category == 1) {
                val generalRequester: GeneralParamsRequesterBuilder = manager.generalRequestBuilder
                if (device.properties.protocolType != 0) {
                    generalRequester.addRequest(GetRequest(4))
                } else {
                    generalRequester.addRequest(GetRequest(28))
                }
                generalRequester.buildAndExecGet()
            }
        }
    }

    @Observe
    @RunOn(ThreadMode.MAIN)
    override fun onResponse(event: ResponseEvent) {
        // Failed responses are ignored entirely.
        if (event.result) {
            val device = event.device as BleDevice
            when (event.requestId) {
                20 -> {
                    val cache = Gimbal.getInstance().getCache(device)
                    // A missing gimbal firmware entry is reported as version -1, and a missing
                    // user param 7 is sent as protocol version 0.
                    val versionCode = cache.getFirmwareVersion(Firmware.Type.GIMBAL)?.versionCode() ?: -1
                    // 先上报一次版本
                    reportFirmwareVersion(
                        device.name,
                        device.address,
                        cache.getUserParam(7) ?: 0,
                        versionCode
                    )
                    // PocketV 固件版本>=1127时再请求系统参数
                    if (device.properties.model == "PocketV" && versionCode >= 1127) {
                        val manager = Gimbal.getInstance().getRequesterProvider(device)
                        val sysParamRequester = manager.sysParamRequestBuilder
                        sysParamRequester.setRequest(SysParamGetRequest(79, 14))
                        sysParamRequester.buildAndExecute()
                    }
                }
                100 -> {
                    // 收到关机预警，弹窗提示关机原因
                    showShutdownWarning(event.data as Int)
                }
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // If the latest device has no connection, the previously stored state is kept.
        EasyBLE.getInstance().getConnection(BleManager.latestDevice)?.let {
            connectionState = it.connectionState
        }
        Gimbal.getInstance().registerObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        // While stopped, no gimbal events are received, so dialogs and reports from these
        // callbacks pause until onStart registers again.
        Gimbal.getInstance().unregisterObserver(this)
    }

}
