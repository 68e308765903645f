/*
 * Runs an OTA update through the vendor BluetoothIBridgeOTA adapter. doStart first gets the device
 * MAC and releases the EasyBLE connection so the vendor SDK can connect by itself. startOta then
 * recreates the adapter, reads the whole firmware file, reports start, hands the image to the
 * adapter and sets a 20-second timeout. BrOtaCallback passes adapter events to the updater's
 * callback and ends the run through onCompleted or onFail. cancel and release both tear down the
 * adapter.
 */
package com.telnevia.lib.gimbal.ble.ota.bairui

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import cn.wandersnail.ble.Connection
import cn.wandersnail.ble.EasyBLE
import com.telnevia.lib.gimbal.ble.ota.BleBaseUpdater
import com.telnevia.lib.gimbal.ble.ota.OtaIncludeOriginDataCallback
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

/**
 * 百瑞OTA升级类
 */
class BaiRuiUpdater(context: Context, device: GimbalDevice, firmware: Firmware) : BleBaseUpdater(context, device, firmware) {
    /**
     * Created in startOta. Null before the update starts and after release.
     */
    private var adapter: BleBaseAdapter? = null
    private val otaCallback = BrOtaCallback()

    override fun onDataReceive(data: ByteArray) {
        // 已在回调监听，不另行处理
    }

    override fun updateProgressToComplete() {
        // 百瑞升级选择升级结束时刻再触发
    }

    /**
     * The adapter is closed after the base cancel runs.
     */
    override fun cancel() {
        super.cancel()
        closeAdapter()
    }

    /**
     * The reference is cleared so that a later start creates a new adapter.
     */
    override fun release() {
        adapter?.release()
        adapter = null
        super.release()
    }

    override fun doStart() {
        val address: String
        // In OTA mode the stored address is used. Otherwise there must be a live connection that
        // exposes service 0000ff10 before it is released.
        if (initialize().otaMode) {
            EasyBLE.getInstance()!!.releaseConnection(initialize())
            address = initialize().address
        } else {
            val connection: Connection? = EasyBLE.getInstance()!!.getConnection(initialize())
            if (connection == null) {
                onFail("设备未连接")
                return
            }
            if (connection.getService(UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")) == null) {
                onFail("没有发现OTA服务")
                return
            }
            logd("APP主动断开连接，准备切换到百瑞SDK连接")
            connection.release()
            address = connection.device.address
        }

        startOta(address)
    }

    private fun startOta(mac: String) {
        // 先释放之前可能残留的实例，再用当前上下文重新创建
        adapter = BleBaseAdapter.getInstance(null)
        adapter?.release()
        adapter = BleBaseAdapter.getInstance(context)
        // Null when EasyBLE has no Bluetooth adapter. getRemoteDevice throws for a badly formed
        // MAC.
        val device = EasyBLE.getInstance()!!.bluetoothAdapter?.getRemoteDevice(mac)
        if (device == null) {
            onFail("蓝牙适配器为null")
            return
        }

        val btDevice = MyBluetoothDevice(device)
        btDevice.setDeviceType(MyBluetoothDevice.DEVICE_TYPE_BLE)
        // Both a null file and a file that does not exist end in onFail.
        val f: File = firmware.getFile(context)?.takeIf { it.exists() } ?: run {
            onFail("固件文件校验错误", "固件文件不存在")
            return
        }
        // The whole image is loaded into memory. The length goes through toInt, so it must fit in
        // an Int.
        val bytes = ByteArray(f.length().toInt())
        try {
            val raf = RandomAccessFile(f, "r")
            raf.readFully(bytes)
            raf.close()
        } catch (e: Exception) {
            onFail("固件数据提取错误：${e.message}")
            return
        }

        // The update is marked as started before onStart is sent and before the adapter gets the
        // image.
        state = 1
        postToMain {
            callback?.onStart()
        }
        adapter!!.startOta(btDevice, bytes, otaCallback)
        // onFail fires after 20000 ms unless onOTAProgress removes this first. Nothing posts it
        // again, so it only limits the wait for the first progress report.
        handler?.postDelayed(timeoutRunnable, 20000)
    }

    private val timeoutRunnable = object : Runnable {
        override fun run() {
            onFail("OTA超时退出")
        }
    }

    /**
     * Exceptions from close are ignored, so cancel, success and failure can still finish their
     * teardown.
     */
    private fun closeAdapter() {
        try {
            adapter?.close()
        } catch (e: Exception) { }
    }

    internal inner class BrOtaCallback : BluetoothIBridgeOTA.Callback {
        override fun onConnect() {
            postToMain {
                // Connection changes are reported as 2 on connect and 3 on disconnect.
                callback?.onConnectionStateChange(2)
            }
        }

        override fun onDisconnect() {
            postToMain {
                callback?.onConnectionStateChange(3)
            }
        }

        override fun onOTAProgress(progress: Int) {
            handler?.removeCallbacks(timeoutRunnable)
            onProgress {
                callback?.onProgress(progress, 100)
            }
        }

        override fun onOTASuccess() {
            postToMain {
                // The final 100/100 is posted here because updateProgressToComplete is overridden
                // to do nothing.
                callback?.onProgress(100, 100)
            }
            onCompleted()
            closeAdapter()
        }

        override fun onOTAFail(errorCode: Int) {
            closeAdapter()
            // A failure is reported only while isUpdating is true. Otherwise the adapter is just
            // closed.
            if (isUpdating) {
                onFail("errorCode=$errorCode")
            }
        }

        override fun onServiceDiscover() {
            logd("成功发现OTA服务")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // Raw GATT events go only to callbacks that implement OtaIncludeOriginDataCallback.
            // Other callbacks never see them.
            if (callback is OtaIncludeOriginDataCallback) {
                (callback as OtaIncludeOriginDataCallback).onCharacteristicChanged(gatt, characteristic)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (callback is OtaIncludeOriginDataCallback) {
                (callback as OtaIncludeOriginDataCallback).onCharacteristicWrite(gatt, characteristic, status)
            }
        }
    }
}
