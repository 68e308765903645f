/*
 * Backs the remote control page. The presenter offers start and a firmware update that takes an
 * Activity and a firmware type, and the view can only exit.
 */
package com.telnevia.gimbal.contract

import android.app.Activity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.entity.Firmware

interface RemoteControlContract {

    interface View : IView {
        fun exit()
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun start()

        fun update(activity: Activity, firmwareType: Firmware.Type)
    }
}
