/*
 * Wraps an Android BluetoothDevice as a gimbal device. It matches product properties by the device
 * name, reads firmware versions from Gimbal's per-device cache, and uses those versions to decide
 * whether a feature is supported. The otaMode flag chooses whether the match uses the OTA name or
 * the normal name. The flag travels through a Parcel after the base class data.
 */
package com.telnevia.lib.gimbal.ble

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import cn.wandersnail.ble.Device
import cn.wandersnail.commons.util.VersionUtils

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.property.Property
import com.telnevia.lib.gimbal.transport.GimbalDevice

@Keep
class BleDevice : Device, GimbalDevice, Parcelable  {
    private var properties: BleProperties? = null

    /**
     * A successful match is cloned and cached. When nothing matches, an empty BleProperties is
     * returned but not cached, so the next call tries the match again.
     */
    override fun getProperties(): BleProperties {
        var p = properties
        if (p == null) {
            // otaMode is read only when the match is made. Changing it after a successful match
            // does not change the cached properties.
            p = if (otaMode) {
                BlePropertiesMatcher.findPropertiesByOtaName(name)
            } else {
                BlePropertiesMatcher.findPropertiesByName(name)
            }?.clone()
            properties = p
            if (p == null) {
                p = BleProperties()
            }
        }
        return p
    }

    constructor(originDevice: BluetoothDevice) : super(originDevice)

    /**
     * readFromParcel and the trailing otaMode int must mirror writeToParcel, which writes otaMode
     * last. The non-null assertion throws if the parcel yields no BluetoothDevice.
     */
    constructor(source: Parcel) : this(source.readParcelable<BluetoothDevice>(BluetoothDevice::class.java.classLoader)!!) {
        readFromParcel(source)
        otaMode = source.readInt() == 1
    }

    var otaMode = false
        internal set

    override fun getFirmwareVersion(firmwareType: Firmware.Type): FirmwareVersion? {
        return Gimbal.instance.getCache(this).getFirmwareVersion(firmwareType)
    }

    override fun getGimbalConnectionState(): Int {
        return ConnectionStateMapper.toStatusCode(connectionState)
    }

    override fun getId(): String {
        return "ble_$address"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (otaMode) 1 else 0)
    }

    override fun isPropertySupported(property: Property?): Boolean {
        property ?: return false
        if (property.isSupported) {
            val cache = Gimbal.instance.getCache(this)
            // A version not yet cached becomes an empty string, which marks it as unknown for the
            // checks below.
            val gimbalVersion = cache.getFirmwareVersion(Firmware.Type.GIMBAL)?.versionName() ?: ""
            val bluetoothVersion = cache.getFirmwareVersion(Firmware.Type.BLUETOOTH)?.versionName() ?: ""
            val keyboardVersion = cache.getFirmwareVersion(Firmware.Type.KEYBOARD)?.versionName() ?: ""
            // For multi-firmware keyboards the minimum depends on the cached keyboard firmware
            // type. If that type is not cached yet, the property counts as unsupported.
            val requiredKeyboardVersion = if (getProperties().firmwareProperty.isKeyboardMultiFirmware) {
                property.getMinKeyboardVersion(cache.keyboardFirmwareType ?: return false)
            } else {
                property.getMinKeyboardVersion()
            }
            // An empty minimum is replaced by the device's own version, so that check compares a
            // version with itself. For example, minimum "" and gimbal version "1.2.0" give minGv
            // "1.2.0".
            val minGv = property.minGimbalVersion.ifEmpty { gimbalVersion }
            val minKv = requiredKeyboardVersion.ifEmpty { keyboardVersion }
            val minBv = property.minBluetoothVersion.ifEmpty { bluetoothVersion }
            // 版本号比对规则
            // 如果当前没有获取到版本号，且要求版本号不为空，则不认为支持
            if (gimbalVersion.isEmpty() && minGv.isNotEmpty()
                || keyboardVersion.isEmpty() && minKv.isNotEmpty()
                || bluetoothVersion.isEmpty() && minBv.isNotEmpty()
            ) {
                return false
            }
            // Each firmware version must be at least its minimum. For example, gimbal 1.3.0
            // against a minimum of 1.2.5 passes. An unknown keyboard version with a minimum of 2.0
            // was already rejected above.
            return VersionUtils.compare(gimbalVersion, minGv, true) >= 0
                && VersionUtils.compare(keyboardVersion, minKv, true) >= 0
                && VersionUtils.compare(bluetoothVersion, minBv, true) >= 0
        }
        // A property flagged as unsupported is rejected without any version check.
        return false
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BleDevice> = object : Parcelable.Creator<BleDevice> {
            override fun createFromParcel(source: Parcel): BleDevice {
                return BleDevice(source)
            }

            override fun newArray(size: Int): Array<BleDevice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
