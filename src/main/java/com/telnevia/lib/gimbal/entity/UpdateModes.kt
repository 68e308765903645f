/*
 * Stores a byte array per update type through put, which replaces any earlier entry. A type
 * supports updating only if its array has some nonzero byte. Each specific feature is one bit of
 * byte 0: 0x01 Wi-Fi, 0x02 BLE after sending, 0x04 and 0x08 the two MCU-switch variants, 0x10
 * send-and-update, and 0x20 third-party OTA.
 */
package com.telnevia.lib.gimbal.entity

import android.util.SparseArray

/**
 * 固件支持升级的特性
 */
class UpdateModes {
    companion object {
        /**
         * 云台/相机云台
         */
        const val GIMBAL = 0x04

        /**
         * 按键版
         */
        const val KEYBOARD = 0x05

        /**
         * 蓝牙版
         */
        const val BLUETOOTH = 0x06
    }

    private val modes = SparseArray<ByteArray>()

    private fun isLengthEnough(type: Int, size: Int): Boolean {
        // Guards each index read, so a missing or short array yields false rather than throwing.
        return modes[type] != null && modes[type].size >= size
    }

    /**
     * 类型是否支持蓝牙发送升级
     */
    fun isAfterSentWithBleSupported(type: Int): Boolean {
        // For example, a byte 0 of 0x12 passes here and in the 0x10 check, but fails the 0x01
        // Wi-Fi check.
        return isUpdateSupported(type) && isLengthEnough(type, 1) && modes[type][0].toInt().and(0x02) == 0x02
    }

    /**
     * 类型是否支持发送并升级
     */
    fun isSendingAndUpdatingSupported(type: Int): Boolean {
        return isUpdateSupported(type) && isLengthEnough(type, 1) && modes[type][0].toInt().and(0x10) == 0x10
    }

    /**
     * 类型是否支持发送并升级和MCU切换
     */
    fun isSendingAndUpdatingSwitchMcuNoTargetSupported(type: Int): Boolean {
        return isUpdateSupported(type) && isLengthEnough(type, 1) && modes[type][0].toInt().and(0x08) == 0x08
    }

    /**
     * 类型是否支持发送并升级和MCU切换
     */
    fun isSendingAndUpdatingSwitchMcuWithTargetSupported(type: Int): Boolean {
        return isUpdateSupported(type) && isLengthEnough(type, 1) && modes[type][0].toInt().and(0x04) == 0x04
    }

    /**
     * 是否支持第三方OTA升级
     */
    fun isThirdPartOtaSupported(type: Int): Boolean {
        return isUpdateSupported(type) && isLengthEnough(type, 1) && modes[type][0].toInt().and(0x20) == 0x20
    }

    /**
     * 类型是否支持升级
     */
    fun isUpdateSupported(type: Int): Boolean {
        // An array such as [0x00, 0x01] counts as supported even though byte 0 sets no feature
        // bit.
        return modes[type] != null && modes[type].isNotEmpty() && modes[type].firstOrNull { it != 0.toByte() } != null
    }

    /**
     * 类型是否支持Wi-Fi升级
     */
    fun isWifiSupported(type: Int): Boolean {
        return isUpdateSupported(type) && isLengthEnough(type, 1) && (modes[type][0]).toInt().and(0x01) == 0x01
    }

    internal fun put(type: Int, value: ByteArray) {
        modes.put(type, value)
    }
}
