/*
 * Picks the BLE updater implementation from the update mode that the device's firmware properties
 * give for this firmware's type. Each of the three BLE OTA modes maps to one updater, and any
 * other mode returns null, so the caller must handle having no updater.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.content.Context
import com.telnevia.lib.gimbal.ble.ota.bairui.BaiRuiUpdater
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.factory.UpdaterFactory
import com.telnevia.lib.gimbal.ota.Updater
import com.telnevia.lib.gimbal.transport.GimbalDevice

class BleUpdaterFactory : UpdaterFactory {
    override fun getUpdater(context: Context, device: GimbalDevice, firmware: Firmware): Updater? {
        // The mode is looked up by firmware.type, not by the device alone.
        val updateMode = device.properties.firmwareProperty.getUpdateMode(firmware.type)
        return when (updateMode) {
            Updater.MODE_BLE_OTA_DFU -> {
                DfuUpdaterImpl(context, device, firmware)
            }
            Updater.MODE_BLE_OTA_ELET -> {
                EletUpdater(context, device, firmware)
            }
            Updater.MODE_BLE_OTA_BAIRUI -> {
                BaiRuiUpdater(context, device, firmware)
            }
            else -> null
        }
    }
}
