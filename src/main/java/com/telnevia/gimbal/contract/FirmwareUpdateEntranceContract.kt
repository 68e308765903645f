/*
 * Handles choosing and preparing a firmware update. The view shows version reading, the list of
 * firmware types, download progress and failure, then jumps to one of three update flows. The
 * presenter describes a type, prepares it, sets auto update, redownloads or cancels preparation.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.entity.Firmware

interface FirmwareUpdateEntranceContract {

    interface View : IView {
        fun onGimbalDisconnected()

        /** 显示正在下载固件 */
        fun showDownloadingFirmware()
        fun updateDownloadProgress(progress: Int)
        fun showDownloadFailed()

        fun jumpToSendFileUpdate(info: FileVerInfo.Cell, versionName: String, type: Firmware.Type, path: String)
        fun jumpToSendUrlUpdate(info: FileVerInfo.Cell, versionName: String, type: Firmware.Type)
        /**
         * Unlike the other two jumps, this one takes no Firmware.Type, and like the send-file jump
         * it carries a local path.
         */
        fun jumpToActionsBleOtaUpdate(info: FileVerInfo.Cell, versionName: String, path: String)

        fun showReadingFirmwareVersion()
        fun showNewestPrompt()

        /** 更新 列表数据源 */
        fun onDataSetChange(items: List<Firmware.Type>)
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun getDescription(type: Firmware.Type): String
        fun prepare(type: Firmware.Type, otaToCustomizedKb: Boolean = false)
        fun setAutoUpdate(device: BleDevice?, type: Firmware.Type)

        fun redownload()
        fun cancelPreparing()
    }
}
