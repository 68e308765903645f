package com.telnevia.gimbal.contract.advancesettings

import android.util.SparseArray
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.MotorStrength

interface MotorStrengthContract {
    /**
     * showSetAdaptiveSuccessPrompt is separate from showSetSuccessPrompt so the result of
     * setToAutoAdaption can be reported on its own.
     */
    interface View : IView {
        fun showGetFailedPrompt()
        fun showSetFailedPrompt()
        fun showSetSuccessPrompt()
        fun showSetAdaptiveSuccessPrompt()

        /**
         * 更新参数
         * @param strength MotorStrength
         */
        fun updateParams(strength: MotorStrength)

        /**
         * 更新参数
         * @param strengthArr SparseArray<CustomMotorStrength>
         */
        fun updateParams(strengthArr: SparseArray<CustomMotorStrength>)
    }

    /**
     * get can answer through either updateParams overload: a single MotorStrength, or a
     * SparseArray of custom entries keyed by Int. Check isCustomSupported before the indexed set,
     * and isAutoAdaptionSupported before setToAutoAdaption.
     */
    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun get()

        /**
         * 设置参数
         * @param course 航向
         * @param pitch 俯仰
         * @param roll 横滚
         */
        fun set(course: Int, pitch: Int, roll: Int)

        /**
         * 设置参数
         * @param index 索引
         * @param course 航向
         * @param pitch 俯仰
         * @param roll 横滚
         */
        fun set(index: Int, course: Int, pitch: Int, roll: Int)

        /**
         * 设置自适应
         */
        fun setToAutoAdaption()

        /**
         * 是否支持自定义
         */
        fun isCustomSupported(): Boolean

        /**
         * 是否支持自适应
         */
        fun isAutoAdaptionSupported(): Boolean

        /**
         * 获取范围
         */
        val range: IntArray
    }
}
