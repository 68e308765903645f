package com.telnevia.lib.gimbal.ble.ota

import android.app.Activity
import android.os.Bundle

/**
 * Activity that finishes as soon as it is created; the DFU service's notification target.
 */
class NotificationActivity : Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
