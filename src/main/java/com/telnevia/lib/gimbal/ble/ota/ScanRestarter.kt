package com.telnevia.lib.gimbal.ble.ota

import cn.wandersnail.ble.EasyBLE

/**
 * Restarts the EasyBLE scan; posted with a delay when a scan stops while DfuUpdaterImpl is still
 * searching.
 */
internal object ScanRestarter : Runnable {
    override fun run() {
        EasyBLE.getInstance().startScan()
    }
}
