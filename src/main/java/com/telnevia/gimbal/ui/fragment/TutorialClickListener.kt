/*
 * Click listener that opens the tutorial route through ARouter. The device's model is passed as
 * the "model" string extra.
 */
package com.telnevia.gimbal.ui.fragment

import android.view.View

import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.lib.gimbal.ble.BleDevice

internal class TutorialClickListener(private val device: BleDevice) : View.OnClickListener {

    override fun onClick(v: View?) {
        ARouter.getInstance().build("/app/activity/tutorial").withString("model", device.properties.model).navigation()
    }
}
