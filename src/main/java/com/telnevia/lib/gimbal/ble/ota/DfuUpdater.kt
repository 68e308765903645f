/*
 * Adds Nordic DFU options to Updater; each setter sets one option before the upgrade runs.
 */
package com.telnevia.lib.gimbal.ble.ota

import com.telnevia.lib.gimbal.ota.Updater

/**
 * 使用Nordic DFU的升级器，选项未设置时沿用DFU库的默认值
 */
interface DfuUpdater : Updater {
    fun setForceDfu(enable: Boolean)

    fun setKeepBond(enable: Boolean)

    fun setPacketsReceiptNotificationsEnabled(enable: Boolean)

    fun setPacketsReceiptNotificationsValue(number: Int)
}
