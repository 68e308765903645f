/*
 * Click listener that stops any running EasyBLE device scan when tapped.
 */
package com.telnevia.gimbal.ui.fragment

import android.view.View

import cn.wandersnail.ble.EasyBLE

internal object StopScanClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        EasyBLE.getInstance().stopScan()
    }
}
