/*
 * Sends bytes to a BLE device's characteristic through EasyBLE and applies the current
 * writeOptions to each request. writeOptions is replaced, never changed in place: each setter
 * copies it into a fresh builder, changes one value and builds a new object. Two write overloads
 * take the service and characteristic UUIDs either explicitly or from the device, and neither
 * reports a result. The DataWriter override also reports the outcome through a BoolCallback.
 */
package com.telnevia.lib.gimbal.ble

import androidx.annotation.Keep

import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.RequestBuilderFactory
import cn.wandersnail.ble.WriteOptions

import com.telnevia.lib.gimbal.callback.BoolCallback
import com.telnevia.lib.gimbal.transport.DataWriter
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.util.UUID

@Keep
open class BleDataWriter : DataWriter {
    var writeOptions: WriteOptions = WriteOptions.Builder().build()

    /**
     * 获取一个[WriteOptions.Builder]对象，不会影响自身
     */
    fun getWriteOptionsBuilder(): WriteOptions.Builder {
        // Five values carry over here, so setPackageSize keeps the delays, write type and wait
        // flag, and setPackageWriteDelayMillis keeps the package size and the rest.
        return WriteOptions.Builder()
                .setPackageWriteDelayMillis(writeOptions.packageWriteDelayMillis)
                .setRequestWriteDelayMillis(writeOptions.requestWriteDelayMillis)
                .setWriteType(writeOptions.writeType)
                .setPackageSize(writeOptions.packageSize)
                .setWaitWriteResult(writeOptions.isWaitWriteResult)
    }

    /**
     * 还原到默认数据
     */
    fun resetWriteOptions() {
        writeOptions = WriteOptions.Builder().build()
    }

    override fun setPackageSize(size: Int) {
        writeOptions = getWriteOptionsBuilder().setPackageSize(size).build()
    }

    override fun setPackageWriteDelayMillis(millis: Int) {
        writeOptions = getWriteOptionsBuilder().setPackageWriteDelayMillis(millis).build()
    }

    /**
     * 向蓝牙设备写入数据
     *
     * @param device   要写入的设备
     * @param service  特征所属的服务
     * @param data     数据
     */
    fun write(requestTag: String, device: BleDevice?, service: UUID, characteristic: UUID, vararg data: Byte) {
        val connection = EasyBLE.getInstance().getConnection(device)
        val builder = RequestBuilderFactory()
            .getWriteCharacteristicBuilder(service, characteristic, data)
            .setTag(requestTag)
            .setWriteOptions(writeOptions)
        // If EasyBLE has no connection for the device, the request is not executed and the caller
        // gets no signal.
        connection?.execute(builder.build())
    }

    /**
     * 向蓝牙设备写入数据
     *
     * @param device   要写入的设备
     * @param data     数据
     */
    fun write(requestTag: String, device: BleDevice?, vararg data: Byte) {
        val connection = EasyBLE.getInstance().getConnection(device)
        val builder = RequestBuilderFactory()
            .getWriteCharacteristicBuilder(GattUuids.getServiceUuid(device), GattUuids.getWriteUuid(device), data)
            .setTag(requestTag)
            .setWriteOptions(writeOptions)
        connection?.execute(builder.build())
    }

    override fun write(tag: String, device: GimbalDevice, data: ByteArray, callback: BoolCallback) {
        // The cast throws a ClassCastException if the device is not a BleDevice.
        val connection = EasyBLE.getInstance().getConnection(device as BleDevice)
        val builder = RequestBuilderFactory()
            .getWriteCharacteristicBuilder(GattUuids.getServiceUuid(device), GattUuids.getWriteUuid(device), data)
            .setTag(tag)
            .setCallback(WriteCallbackAdapter(callback))
            .setWriteOptions(writeOptions)
        // With no connection, nothing executes and the callback hears of a failed write.
        connection?.execute(builder.build()) ?: callback.onCall(false)
    }
}
