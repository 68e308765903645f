/*
 * Declares a view, presenter and model for a rotation setting built on AutoRotation. The model
 * reads and writes AutoRotation only through OnGetCallback and OnSetCallback, and the presenter
 * turns those results into the view's prompts, state and parameter updates. The view also has
 * prompts for a save that breaks the interval rules.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.TimelapsePhotographyVariable
import com.telnevia.lib.gimbal.extensions.request.OnGetCallback
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback

interface AutoRotationAkContract {

    interface View : IView {
        /**
         * 加载失败弹窗提示
         */
        fun showGetFailedPrompt()

        /**
         * 设置失败弹窗提示
         */
        fun showSetFailedPrompt()

        fun showSaveSuccessPrompt()

        fun showInvalidSettingPrompt()

        fun updateState(state : TimelapsePhotographyVariable)

        fun udpateParams(params : AutoRotation)

        fun setPhotoNumViewsVisibility(visible : Boolean)

        fun setStateLayoutVisibility(visible : Boolean)

        fun showMaximumRotationTimeCannotLtPhotoIntervalPrompt()//最大旋转时间不能小于拍照间隔

        fun showPhotoStopTimeCannotGtPhotoIntervalPrompt()//拍照停顿时间不能大于拍照间隔
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun getParams()

        /**
         * All four values arrive as raw strings, so parsing and range checks fall to the
         * presenter, which can answer with showInvalidSettingPrompt or the two interval prompts.
         */
        fun save(
            course : String,
            pitch : String,
            photoInterval : String,
            photoExp : String
        )

    }

    interface Model : IModel {

        /**
         * Reports the outcome through the callback rather than a return value, and the callback
         * may be null when the caller ignores the result.
         */
        fun setParams(params : AutoRotation, callback : OnSetCallback?)

        /**
         * Delivers the loaded AutoRotation through the nullable callback, and the refresh flag is
         * passed on unchanged to the implementation.
         */
        fun getParams(refresh : Boolean, callback : OnGetCallback<AutoRotation>?)

    }

}
