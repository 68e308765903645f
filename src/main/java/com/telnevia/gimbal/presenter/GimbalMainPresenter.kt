/*
 * Drives the gimbal main screen from global string events: once attached it listens on the default
 * EventBus, and each action it receives moves the view between scan, device-list, connected and
 * control pages. The base scan presenter supplies the device and the isPageStopped state read
 * here. Scanning is requested by posting a START_SCAN string back onto the bus, so another
 * subscriber has to carry out the scan. A completed connection leads to navigation and a firmware
 * check, and a failed one goes back to scanning.
 */
package com.telnevia.gimbal.presenter

import androidx.lifecycle.LifecycleOwner
import cn.wandersnail.ble.EasyBLE
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.GimbalMainContract
import com.telnevia.gimbal.model.FirmwareChecker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GimbalMainPresenter(view: GimbalMainContract.View) : BaseScanPresenter<GimbalMainContract.View, IModel>(view, null), GimbalMainContract.Presenter {

    override fun onAttach() {
        // The isRegistered check keeps a repeated attach from registering this subscriber twice,
        // which EventBus would reject with an exception.
        super.onAttach()
        // 注册事件总线，用以监听一些全局事件
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 处理事件总线事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGimbalEvent(action: String) {
        // Any other action string is ignored, and the three scan-state actions change the view
        // only while its scan page is visible.
        when (action) {
            "com.telnevia.gimbal.SHOW_SCAN_PAGE" -> if (!isPageStopped) {
                view?.showScanPage(true)
            }
            "com.telnevia.gimbal.ON_SCAN_START" -> if (view?.isScanPageVisible == true) {
                view?.onFirmwareCheckResult(false)
                view?.updateStateToScanning()
            }
            "com.telnevia.gimbal.NO_DEVICE_FOUND" -> if (view?.isScanPageVisible == true) {
                view?.updateStateToNoDeviceFound()
            }
            "com.telnevia.gimbal.ON_DEVICE_DISCOVERED" -> if (view?.isScanPageVisible == true) {
                view?.updateStateToSelectDevice()
            }
            "com.telnevia.gimbal.CONNECTION_COMPLETED" -> {
                // The device is read once into a local, so the null check, the connection check
                // and the firmware checker all use the same instance.
                val currentDevice = device
                if (currentDevice != null && currentDevice.isConnected) { // 连接成功后，检查固件更新
                    view?.updateStateToConnected()
                    navigation()
                    // The callback reports a true result to the view once the checker calls it
                    // back.
                    FirmwareChecker(currentDevice).checkFirmwareUpdates {
                        view?.onFirmwareCheckResult(true)
                    }
                } else {
                    // 连接失败，重新扫描设备
                    if (!isPageStopped) {
                        view?.onFirmwareCheckResult(false)
                        view?.showScanPage(true)
                        EventBus.getDefault().post("com.telnevia.gimbal.START_SCAN")
                    }
                }
            }
        }
    }

    override fun navigation() {
        val currentDevice = device
        if (currentDevice != null && currentDevice.isConnected) {
            // 已连接设备，显示已连接页面，然后根据设备种类，跳转到对应的遥控控制页面
            view?.showConnectedPage(false, currentDevice.properties)
            // The connected page is shown even when the page is stopped or hidden, but a jump to a
            // control page happens only while it is active and visible. A category 4 device with
            // any other model stays on the connected page.
            if (!isPageStopped && view?.isPageVisible == true) {
                val properties = currentDevice.properties
                if (properties.category == 4) { // 类别4的设备，只有遥控器型号才跳到遥控页面
                    if (properties.model == "REMOTE") {
                        view?.jumpToRemoteControlPage()
                    }
                } else { // 其他类别的设备都是云台控制
                    view?.jumpToJoystickPage()
                }
            }
        } else if (EasyBLE.getInstance().isBluetoothOn) {
            // 未连接设备，并且蓝牙打开，通知开始扫描
            view?.showScanPage(true)
            EventBus.getDefault().post("com.telnevia.gimbal.START_SCAN")
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val currentDevice = device
        // 页面显示的时候，如果设备蓝牙打开就搜索设备
        if (currentDevice != null && currentDevice.isConnected) {
            view?.showConnectedPage(false, currentDevice.properties)
        } else if (EasyBLE.getInstance().isBluetoothOn) {
            // Unlike navigation, this passes false to showScanPage. With Bluetooth off, the view
            // is put in the no-device state instead.
            view?.showScanPage(false)
            EventBus.getDefault().post("com.telnevia.gimbal.START_SCAN")
        } else {
            view?.updateStateToNoDeviceFound()
        }
        // Relayout runs on every start, whichever branch was taken above.
        view?.relayoutViews()
    }
}
