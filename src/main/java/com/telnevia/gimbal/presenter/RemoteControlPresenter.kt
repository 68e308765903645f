/*
 * Presenter for the remote-control screen: it closes the view when the device is disconnected, and
 * opens the firmware update entrance screen for a given firmware type only while connected.
 */
package com.telnevia.gimbal.presenter

import android.app.Activity
import android.content.Intent

import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbal.contract.RemoteControlContract
import com.telnevia.gimbal.ui.activity.FirmwareUpdateEntranceActivity
import com.telnevia.lib.gimbal.entity.Firmware

class RemoteControlPresenter(
    view: RemoteControlContract.View
) : BasePresenter<RemoteControlContract.View, IModel>(view, null), RemoteControlContract.Presenter {

    override fun start() {
        // A null device leads to no exit; only a device that is present but disconnected closes
        // the view.
        device?.takeIf { !it.isConnected }?.apply { view?.exit() }
    }

    override fun update(activity: Activity, firmwareType: Firmware.Type) {
        device?.takeIf { it.isConnected }?.apply {
            with(Intent(activity, FirmwareUpdateEntranceActivity::class.java)) {
                // The extra carries the type's value under the key "type", not the enum itself.
                putExtra("type", firmwareType.value)
                activity.startActivity(this)
            }
        }
    }

}
