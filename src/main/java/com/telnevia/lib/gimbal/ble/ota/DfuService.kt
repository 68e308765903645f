/*
 * Nordic DFU service that sends notification taps to NotificationActivity and runs in debug mode.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.app.Activity

import no.nordicsemi.android.dfu.DfuBaseService

class DfuService : DfuBaseService(){
    override fun getNotificationTarget(): Class<out Activity?>? {
        return NotificationActivity::class.java
    }

    override fun isDebug(): Boolean {
        return true
    }
}
