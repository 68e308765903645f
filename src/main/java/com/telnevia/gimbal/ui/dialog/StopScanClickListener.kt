/*
 * Dialog button listener that stops the scan on the shared EasyBLE instance.
 */
package com.telnevia.gimbal.ui.dialog

import android.view.View

import cn.wandersnail.ble.EasyBLE

internal object StopScanClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Stop scanning the Bluetooth
        EasyBLE.getInstance().stopScan()
    }
}
