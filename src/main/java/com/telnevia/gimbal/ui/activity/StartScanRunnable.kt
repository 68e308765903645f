/*
 * Runnable that starts an EasyBLE scan; scanListener posts it 2 s after each scan stops.
 */
package com.telnevia.gimbal.ui.activity

import cn.wandersnail.ble.EasyBLE

internal object StartScanRunnable : Runnable {
    override fun run() {
        EasyBLE.getInstance().startScan()
    }
}
