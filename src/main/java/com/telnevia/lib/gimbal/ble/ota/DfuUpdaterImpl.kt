/*
 * Runs a Nordic DFU firmware update for a gimbal over BLE and reports progress and connection
 * changes to the base updater's callback. If the device is already in OTA mode, doStart starts DFU
 * at once. Otherwise it drops the connection and scans for the DFU-mode address, which is the
 * normal address with its last byte incremented; the first scan result with that address stops the
 * scan and calls startDfu. startDfu builds a DfuServiceInitiator from any options set beforehand
 * and launches DfuService. The inner listener is registered at construction and unregistered in
 * release; it forwards DFU events and stops the service on completion, abort or error.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.callback.ScanListener

import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.util.Locale

import no.nordicsemi.android.dfu.DfuLogListener
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

internal class DfuUpdaterImpl(
    context: Context,
    device: GimbalDevice,
    firmware: Firmware
) : BleBaseUpdater(context, device, firmware), DfuUpdater {

    private val address: String
    private var deviceName: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var controller: DfuServiceController? = null
    /**
     * True only while scanning for the DFU-mode device; it gates both the scan match and the scan
     * restart.
     */
    private var updating = false
    /**
     * Null means the option was never set, so startDfu leaves the initiator's default in place.
     */
    private var keepBond: Boolean? = null
    private var forceDfu: Boolean? = null
    private var packetReceiptValue: Int? = null
    private var packetReceiptEnabled: Boolean? = null

    private val dfuListener = DfuListener()
    private val scanListener: ScanListener

    init {
        if (bleDevice.otaMode) {
            address = bleDevice.address
        } else {
            // 地址加1才是DFU模式的地址
            val prefix = bleDevice.address.substring(0, 15)
            // Expects the 17-character colon form: the first 15 characters keep five bytes and
            // only the last byte is incremented, wrapping without carry, e.g. "12:34:56:78:9A:1F"
            // becomes "12:34:56:78:9A:20" and "…:FF" becomes "…:00".
            val str = String.format(
                Locale.US, "%02X",
                (bleDevice.address.substring(15).toInt(16) + 1) and 0xFF
            )
            address = prefix + str
        }
        // Outside OTA mode the name is taken later from the matching scan result.
        if (bleDevice.otaMode) {
            deviceName = bleDevice.name
        }
        DfuServiceListenerHelper.registerProgressListener(this.context, dfuListener)
        DfuServiceListenerHelper.registerLogListener(this.context, dfuListener)
        scanListener = object : ScanListener {
            override fun onScanResult(device: Device) {
                super.onScanResult(device)
            }

            // Only this overload acts. updating is cleared first, so a repeated result for the
            // same address cannot start DFU twice and onScanStop schedules no restart.
            override fun onScanResult(device: Device, isConnectedBySys: Boolean) {
                if (updating && address == device.address) {
                    updating = false
                    deviceName = device.name
                    EasyBLE.getInstance().removeScanListener(this)
                    EasyBLE.getInstance().stopScan()
                    startDfu()
                }
            }

            override fun onScanError(errorCode: Int, errorMsg: String) {

            }

            override fun onScanStart() {

            }

            // While still searching, a stopped scan is started again after 1000 ms.
            override fun onScanStop() {
                if (updating) {
                    mainHandler.postDelayed(ScanRestarter, 1000)
                }
            }
        }
    }

    /**
     * Shared teardown for cancel, abort, error and completion: ends the search and stops
     * DfuService.
     */
    private fun stopDfuService() {
        updating = false
        EasyBLE.getInstance().removeScanListener(scanListener)
        context.stopService(Intent(context, DfuService::class.java))
    }

    private fun startDfu() {
        val firmwareFile = firmware.getFile(context)
        if (firmwareFile == null || !firmwareFile.exists()) {
            onFail("固件文件校验错误", "固件文件不存在")
            return
        }
        // Releases this library's connection before the device is handed to the DFU service.
        EasyBLE.getInstance().releaseConnection(bleDevice)
        state = 1
        mainHandler.post {
            callback?.onStart()
        }
        val starter = DfuServiceInitiator(address)
        // Only options set through the setters are applied.
        keepBond?.let { starter.setKeepBond(it) }
        forceDfu?.let { starter.setForceDfu(it) }
        packetReceiptEnabled?.let { starter.setPacketsReceiptNotificationsEnabled(it) }
        packetReceiptValue?.let { starter.setPacketsReceiptNotificationsValue(it) }
        if (Build.VERSION.SDK_INT >= 26) {
            //8.0系统必须创建NotificationChannel对象否则不会显示通知
            DfuServiceInitiator.createDfuNotificationChannel(context)
        }
        starter.setDisableNotification(true) // 不显示刷机服务通知
        starter.setDeviceName(deviceName)
        starter.setZip(firmwareFile.absolutePath)
        // The controller is kept so that cancel can abort a running DFU.
        controller = starter.start(context, com.telnevia.lib.gimbal.ble.ota.DfuService::class.java)
    }

    override fun cancel() {
        super.cancel()
        // A running DFU answers abort through onDfuAborted, which stops the service.
        controller?.abort()
        // 如果DFU服务之前还未启动，就不会有回调，直接在这里处理断开事件
        if (controller == null) {
            stopDfuService()
        }
    }

    override fun release() {
        super.release()
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuListener)
        DfuServiceListenerHelper.unregisterLogListener(context, dfuListener)
    }

    override fun setForceDfu(enable: Boolean) {
        forceDfu = enable
    }

    override fun setKeepBond(enable: Boolean) {
        keepBond = enable
    }

    override fun setPacketsReceiptNotificationsEnabled(enable: Boolean) {
        packetReceiptEnabled = enable
    }

    override fun setPacketsReceiptNotificationsValue(number: Int) {
        packetReceiptValue = number
    }

    override fun doStart() {
        if (bleDevice.otaMode) {
            startDfu()
        } else {
            EasyBLE.getInstance().releaseConnection(bleDevice)
            // 需要开始搜索DFU模式的设备
            updating = true
            EasyBLE.getInstance().addScanListener(scanListener)
            EasyBLE.getInstance().startScan()
            // The caller is told, on the main thread, that the device must enter OTA mode while
            // the scan waits for it.
            if (callback is OtaModeRequiredCallback) {
                mainHandler.post {
                    (callback as OtaModeRequiredCallback).onOtaModeRequired()
                }
            }
        }
    }

    override fun onDataReceive(data: ByteArray) {
        // no-op
    }

    override fun updateProgressToComplete() {
    }

    /**
     * Connecting, connected and disconnected are passed to onConnectionStateChange as 1, 2 and 3;
     * the other stages are only logged.
     */
    private inner class DfuListener : DfuProgressListener, DfuLogListener {

        override fun onDeviceConnected(deviceAddress: String) {
            callback?.onConnectionStateChange(2)
        }

        override fun onDeviceConnecting(deviceAddress: String) {
            callback?.onConnectionStateChange(1)
        }

        override fun onDeviceDisconnected(deviceAddress: String) {
            callback?.onConnectionStateChange(3)
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            logd("正在断开连接...")
        }

        override fun onDfuAborted(deviceAddress: String) {
            stopDfuService()
            // If the base updater still reports isUpdating, cancel() runs so that it ends its
            // update too.
            if (isUpdating) {
                cancel()
            }
        }

        override fun onDfuCompleted(deviceAddress: String) {
            // Progress is set to 100 of 100 before completion is reported.
            callback?.onProgress(100, 100)
            onCompleted()
            stopDfuService()
        }

        override fun onDfuProcessStarted(deviceAddress: String) {

        }

        override fun onDfuProcessStarting(deviceAddress: String) {
            logd("正在开始DFU...")
        }

        override fun onEnablingDfuMode(deviceAddress: String) {
            logd("正在开始bootloader...")
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?) {
            stopDfuService()
            // Failure is reported only while isUpdating, so an error after a cancel or a finish
            // only stops the service.
            if (isUpdating) {
                onFail("error=$error，errorType=$errorType，msg=$message")
            }
        }

        override fun onFirmwareValidating(deviceAddress: String) {
            logd("正在校验固件...")
        }

        override fun onLogEvent(deviceAddress: String?, level: Int, message: String?) {
            if (!message.isNullOrEmpty()) {
                logd(message)
            }
        }

        override fun onProgressChanged(
            deviceAddress: String,
            percent: Int,
            speed: Float,
            avgSpeed: Float,
            currentPart: Int,
            partsTotal: Int
        ) {
            // The percentage goes through the base updater's onProgress wrapper, against a total
            // of 100.
            onProgress {
                callback?.onProgress(percent, 100)
            }
        }
    }
}
