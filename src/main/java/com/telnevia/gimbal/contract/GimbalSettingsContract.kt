/*
 * Reads and writes gimbal settings. get pairs with onGetSuccess and showGetFailedPrompt, and the
 * view receives values through three updateParams overloads. Each set overload writes either a
 * follow setting or a shooting scene with the two reverse values.
 */
package com.telnevia.gimbal.contract

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.data.ShootingScene

interface GimbalSettingsContract {

    interface View : IView {
        fun updateParams(params: ShootingScene)
        fun updateParams(followSetting: FollowSetting)
        fun updateParams(courseReverse: Int, pitchReverse: Int)

        fun onGetSuccess()
        fun showGetFailedPrompt()

        fun showSetSuccessPrompt()
        fun showSetFailedPrompt()
    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {
        fun get()

        fun set(followSetting: FollowSetting, courseReverse: Int, pitchReverse: Int)
        /**
         * This takes the same reverse arguments as the FollowSetting overload; the type of the
         * first argument picks the overload at compile time.
         */
        fun set(scene: ShootingScene, courseReverse: Int, pitchReverse: Int)

        fun isShootingSceneSupported(): Boolean
    }
}
