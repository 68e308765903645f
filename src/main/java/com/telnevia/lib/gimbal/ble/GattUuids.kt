/*
 * Keeps a registry of GATT UUID profiles keyed by uuid type and resolves a device's service,
 * notify-service, write, read and notify UUIDs from it. The type comes from a BleDevice's
 * properties. Fill in profiles before any lookup: a type with no entry yields a new random UUID on
 * each call. Two fixed OTA UUIDs are checked apart from the registry.
 */
package com.telnevia.lib.gimbal.ble

import android.util.SparseArray

import cn.wandersnail.ble.Device

import java.util.UUID

object GattUuids {

    val profiles: SparseArray<UuidInfo> = SparseArray()

    private val otaServiceUuid = UUID(23296205844446L, 1523193452336828707L)
    private val otaNotifyUuid = UUID(279658205548544L, -9223371485494954757L)

    /**
     * A null device, or any Device that is not a BleDevice, maps to type 0.
     */
    private fun uuidType2(device: Device?): Int {
        if (device is BleDevice) {
            return device.properties.uuidType
        }
        return 0
    }

    fun isOtaUuid(uuid: UUID): Boolean {
        return uuid == otaServiceUuid || uuid == otaNotifyUuid
    }

    fun getWriteUuid(device: Device?): UUID {
        return (profiles[uuidType2(device)]?.writeUuid) ?: UUID.randomUUID()
    }

    fun getServiceUuid(device: Device?): UUID {
        return (profiles[uuidType2(device)]?.serviceUuid) ?: UUID.randomUUID()
    }

    fun getNotifyServiceUuid(device: Device?): UUID {
        return (profiles[uuidType2(device)]?.notifyServiceUuid) ?: UUID.randomUUID()
    }

    fun getReadUuid(device: Device?): UUID {
        return (profiles[uuidType2(device)]?.readUuid) ?: UUID.randomUUID()
    }

    fun getNotifyUuid(device: Device?): UUID {
        return (profiles[uuidType2(device)]?.notifyUuid) ?: UUID.randomUUID()
    }
}
