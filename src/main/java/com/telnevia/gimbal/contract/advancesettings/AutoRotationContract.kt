/*
 * Declares a view, presenter and model for a rotation setting that the user edits by picking items
 * from checkable lists. The presenter builds the speed and photo interval lists, records
 * selections by position, and later saves the held values through the model. The model needs a
 * BleDevice for every call, while the presenter's methods take none.
 */
package com.telnevia.gimbal.contract.advancesettings

import cn.wandersnail.commons.base.entity.CheckableItem
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

import java.util.ArrayList

interface AutoRotationContract {

    interface View : IView {
        /**
         * 加载失败弹窗提示
         */
        fun showGetFailedPrompt()

        /**
         * 设置失败弹窗提示
         */
        fun showSetFailedPrompt()

        fun onDataSetChange()

        fun showSaveSuccessPrompt()

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun getParams()

        /**
         * Takes no values, so it saves what the presenter has gathered through onSpeedSelected and
         * onPhotoIntervalSelected.
         */
        fun save()

        /**
         * Unlike the model's version it takes no device, so the presenter must supply the device
         * it works with.
         */
        fun matchDeviceRotation() : Int

        fun getCourseText() : String
        fun getPitchText() : String
        fun getPhotoInterval() : String

        /**
         * The course flag picks one of two speed lists, and onSpeedSelected takes the same flag,
         * so a selection names its list by that flag.
         */
        fun getSpeedList(course : Boolean) : ArrayList<CheckableItem<IntText>>

        fun getPhotoIntervalList() : ArrayList<CheckableItem<IntText>>

        fun onSpeedSelected(course : Boolean, position : Int)

        fun onPhotoIntervalSelected(position : Int)

    }

    interface Model : IModel {

        /**
         * 根据不同设备需要区别显示
         *
         * @param device
         * - A
         * - WG
         * - 其他
         */
        fun matchDeviceRotation(device : BleDevice) : Int

        fun setParams(device : BleDevice, params : AutoRotation, callback : OnSetCallback?)

        fun getParams(device : BleDevice, refresh : Boolean, callback : OnGetCallback<AutoRotation>?)

    }

    /**
     * Three values, 0, 1 and 2, matching the three cases listed on Model.matchDeviceRotation.
     */
    companion object {
        const val ROTATION_A = 0;
        const val ROTATION_WG = 1;
        const val ROTATION_OTHER = 2;
    }

}
