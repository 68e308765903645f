/*
 * Stores one product model's BLE matching data: the normal and OTA name patterns, the real product
 * types and a UUID type code.
 */
package com.telnevia.lib.gimbal.ble

import androidx.annotation.Keep

import com.telnevia.lib.gimbal.property.Properties

/**
 * Ble属性
 */
@Keep
class BleProperties : Properties() {
    var bleNameRegex: String = ""
    var realProductType: IntArray = intArrayOf()
    var otaNameRegex: String = ""
    var uuidType = 0

    public override fun clone(): BleProperties {
        return super.clone() as BleProperties
    }
}
