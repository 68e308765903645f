/*
 * Runs the gimbal home screen. The view switches between scanning, no-device, select-device and
 * connected states, moves between the scan and connected pages, and jumps to the camera, joystick
 * or remote control pages. The presenter adds navigation to scanning.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IScanPresenter
import com.telnevia.lib.gimbal.ble.BleProperties

interface GimbalMainContract {

    interface View : IView {
        fun updateStateToScanning()

        fun updateStateToNoDeviceFound()

        fun updateStateToSelectDevice()

        fun updateStateToConnected()

        fun relayoutViews()

        fun showConnectedPage(smoothScroll: Boolean, properties: BleProperties)

        fun showScanPage(smoothScroll: Boolean)

        fun jumpToCameraPage()

        fun jumpToJoystickPage()

        fun jumpToRemoteControlPage()

        /**
         * These are read-only properties the presenter queries, rather than callbacks the view
         * pushes, for whether the screen and its scan page are showing.
         */
        val isPageVisible: Boolean

        val isScanPageVisible: Boolean

        fun onFirmwareCheckResult(hasNew: Boolean)
    }

    interface Presenter : IPresenter<View>, IScanPresenter {
        fun navigation()
    }
}
