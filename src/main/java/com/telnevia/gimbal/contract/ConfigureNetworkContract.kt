/*
 * Connects a camera network setup screen to its presenter. The presenter lists camera brand ids
 * and loads the supported cameras for a brand. The view shows those cameras, the Wi-Fi steps,
 * firmware download prompts, connection results and timeouts.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.entity.CameraInfo
import com.telnevia.lib.gimbal.entity.Firmware

interface ConfigureNetworkContract {

    interface View : IView {
        fun onConnected()

        fun showSupportedCameraList(list: List<CameraInfo>)
        fun showConnectWifi(ssid: ByteArray, cameraId: Int)

        fun showWifiList(cameraId: Int)

        fun showNeedDownloadFirmwareDialog(firmwareType: Firmware.Type)

        fun onConnectTimeout()

        fun showPrevious()
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        /**
         * Brand ids come back as Ints, the same type getSupportCameraList takes; that method
         * returns Unit, so its outcome can reach the screen only through a view callback.
         */
        fun getCameraBrandList(): List<Int>
        fun getSupportCameraList(brand: Int)
    }
}
