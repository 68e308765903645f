/*
 * Declares the two sides of the device scan and connect screen: the presenter starts and stops
 * scanning, connects to a BleDevice and resets Bluetooth state, and the view is told the outcomes.
 * Outcomes arrive as page switches, list refreshes and prompts. The presenter is typed on View
 * through IPresenter, so it drives one view of this exact interface.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IScanPresenter
import com.telnevia.gimbal.widget.PullSwitchView
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleProperties
import com.telnevia.lib.gimbal.entity.Firmware

interface ScanContract {

    interface Presenter : IPresenter<View>, IScanPresenter {

        fun startScan()

        fun stopScan()

        /**
         * Read-only in the contract, so a view can ask whether a scan is running but only
         * startScan and stopScan can change it.
         */
        val isScanning: Boolean

        fun connect(device: BleDevice)

        /**
         * Answers synchronously for one device, unlike connect, whose result reaches the view only
         * through callbacks.
         */
        fun isConnectedBySys(device: BleDevice): Boolean

        fun notifyConnectionCompleted()

        fun reopenBluetooth()

        fun clearConnectedDevices()
    }

    /**
     * Any view must also implement PullSwitchView.OnScrollListener, so it receives that widget's
     * scroll events besides the calls below.
     */
    interface View : IView, PullSwitchView.OnScrollListener {

        /**
         * Gets the whole device list as one argument on each refresh.
         */
        fun refreshDiscoveredDevicesAdapter(devices: List<BleDevice>)

        /**
         * 判断当前View是否可见
         *
         * @return 是否可见
         */
        val isViewVisible: Boolean

        /**
         * 显示扫描中的布局
         */
        fun showScanningPage()

        fun showNoDeviceFound()

        fun showDeviceListPage()

        /**
         * 缺少位置权限时回调
         */
        fun onLeakLocationPermissions()

        /**
         * 请求打开蓝牙
         */
        fun requestEnableBluetooth()

        /**
         * 位置服务未打开时弹出提示
         */
        fun onLocationServiceClosed()

        /**
         * 显示正在连接
         */
        fun showConnecting(properties: BleProperties)

        /**
         * 隐藏正在连接
         */
        fun dismissConnecting()

        /**
         * 显示连接成功
         */
        fun showConnected()

        /**
         * 显示连接失败
         */
        fun showConnectFailed()

        /**
         * 显示设备已被系统连接
         */
        fun showDeviceConnectedBySys(device: BleDevice)

        fun showTryReopenPhoneBluetoothPrompt()

        /**
         * 跳转至固件升级
         */
        fun jumpToFirmwareUpdate(device: BleDevice, type: Firmware.Type)

    }

}
