/*
 * Turns each raw scan hit into a BleDevice, or into null when the device matches no known model or
 * its model is not searchable in the current BleConfig. A name match is tried first with the name
 * the BleDevice already holds. Only if that fails is the advertised Complete Local Name, parsed
 * from the raw scan record, substituted and checked again. OTA mode comes from an advertised OTA
 * service UUID or from a name that matches only an OTA pattern.
 */
package com.telnevia.lib.gimbal.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import cn.wandersnail.ble.Device
import cn.wandersnail.ble.DeviceCreator

import com.telnevia.lib.gimbal.Gimbal

import java.nio.ByteBuffer

class BleDeviceCreator: DeviceCreator {

    /**
     * Side effect: a device in normal mode whose name matches only an OTA pattern is switched to
     * otaMode, and this holds even if the model then fails the searchable check. The cast requires
     * Gimbal's config to be a BleConfig, otherwise a ClassCastException is thrown.
     */
    private fun isSearchableDevice(device: BleDevice): Boolean {
        val properties = when {
            device.otaMode -> BlePropertiesMatcher.findPropertiesByOtaName(device.name)
            else -> {
                BlePropertiesMatcher.findPropertiesByName(device.name) ?: run {
                    BlePropertiesMatcher.findPropertiesByOtaName(device.name)?.also { properties ->
                        device.otaMode = true
                    }
                }
            }
        }
        return properties != null && (Gimbal.instance.config as BleConfig).isSearchable(properties.model)
    }
    /**
     * 创建一个[Device]的实现类
     *
     * @param device [BluetoothDevice]
     * @param result [ScanResult]
     * @return [Device]实例
     */
    override fun create(device: BluetoothDevice, result: ScanResult?): Device? {
        var localName = ""
        var isOtaMode = false
        try {
            if (result != null && result.scanRecord != null) {
                if (result.scanRecord!!.bytes != null) {
                    val buffer = ByteBuffer.wrap(result.scanRecord!!.bytes)
                    // Walks the advertising structures: a length byte covers the type byte plus
                    // len-1 data bytes. For example, 05 09 41 42 43 44 gives len 5 and type 9,
                    // then reads 4 bytes as "ABCD".
                    while (buffer.remaining() != 0) {
                        // Masked so lengths read as 0..255 instead of negative bytes.
                        val len = buffer.get().toInt() and 0xFF
                        if (buffer.remaining() == 0) {
                            break
                        }
                        val type = buffer.get().toInt() and 0xFF
                        // A length of 0 or 1 has no data bytes, so the walk stops there. Without
                        // this, ByteArray(len - 1) would get size -1 or 0.
                        if (buffer.remaining() == 0 || len < 2) {
                            break
                        }
                        val nameBytes = ByteArray(len - 1)
                        // If len-1 is larger than the bytes left, this throws
                        // BufferUnderflowException. The catch then skips the UUID check, so
                        // localName stays empty and isOtaMode stays false.
                        buffer[nameBytes]
                        // Type 9 is the Bluetooth Complete Local Name. Other types, including the
                        // shortened name, are skipped.
                        if (type == 9) {
                            localName = String(nameBytes, Charsets.UTF_8).trim()
                            break
                        }
                    }
                }
                if (result.scanRecord!!.serviceUuids != null) {
                    for (uuid in result.scanRecord!!.serviceUuids) {
                        if (GattUuids.isOtaUuid(uuid.uuid)) {
                            isOtaMode = true
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A null return means no Device is created for this scan hit. The second check runs with
        // any otaMode the first check set.
        return BleDevice(device).apply {
            this.otaMode = isOtaMode
            if (!isSearchableDevice(this)) {
                name = localName
                if (!isSearchableDevice(this)) {
                    return null
                }
            }
        }
    }
}
