/*
 * Drives a firmware update. The presenter starts an update for a firmware type from either a file
 * path or a download URL. The view is walked through power-on waiting, preparing, waiting for DFU
 * mode, byte progress, finishing and the final result. The model saves origin and custom logs,
 * uploads a log file through a callback and stores the update result.
 */
package com.telnevia.gimbal.contract

import android.content.Context
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware
import java.io.File

interface FirmwareUpdateContract {

    interface View : IView {
        fun dismissWaitingPowerOn()
        fun updateProgress(progress: Int, total: Int)

        fun onPreparing()
        fun showWaitingForDfuMode()
        fun hideWaitingForDfuMode()
        fun onFinishing()

        fun showUpdateResult(result: Boolean)

        fun showWifiConnectTimeout()

        fun showWaitingPowerOn()

        fun showForceUpdatePrompt()

        fun cancel()
        fun showConfigNetwork()
    }

    interface Model : IModel {
        fun saveOriginLog(startTime: Long, logType: Int, log: String)
        fun saveCustomLog(startTime: Long, priority: Int, log: String)

        fun upload(logFile: File, callback: (() -> Unit))
        fun saveResult(result: UpdateResult)
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        /**
         * mode takes MODE_SEND_FILE or MODE_SEND_URL from the companion object, and both path and
         * downloadUrl may be null.
         */
        fun start(context: Context, type: Firmware.Type, mode: Int, path: String?, downloadUrl: String?)
        fun getTargetKeyboardFirmwareTypeName(type: Firmware.Type): String
        fun getCurrentKeyboardFirmwareTypeName(type: Firmware.Type): String
        fun setDevice(device: BleDevice)
        fun uploadLog(callback: (() -> Unit))

        fun isUpdating(): Boolean
        fun cancel()
    }

    /**
     * These are the two mode values start accepts; because they are plain Ints, any other number
     * still compiles.
     */
    companion object {
        const val MODE_SEND_FILE = 0
        const val MODE_SEND_URL = 1
    }
}
