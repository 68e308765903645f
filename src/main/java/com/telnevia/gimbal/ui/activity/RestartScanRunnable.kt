/*
 * Runnable that starts an EasyBLE scan, posted 5 s after the reboot command.
 */
package com.telnevia.gimbal.ui.activity

import cn.wandersnail.ble.EasyBLE

internal object RestartScanRunnable : Runnable {
    override fun run() {
        EasyBLE.getInstance().startScan()
    }
}
