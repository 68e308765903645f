/*
 * Declares a view and presenter that load and save a ShootingScene, with prompts for a failed
 * load, a failed save and a successful save.
 */
package com.telnevia.gimbal.contract.advancesettings

import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.gimbal.presenter.IGimbalPresenter
import com.telnevia.lib.gimbal.data.ShootingScene

interface SceneSettingsContract {

    interface View : IView {

        fun showGetFailedPrompt()

        fun showSetFailedPrompt()

        fun showSetSuccessPrompt()

        fun updateParams(params: ShootingScene)

    }

    interface Presenter : IPresenter<View>, IGimbalPresenter {

        fun get()

        fun set(scene: ShootingScene)

    }

}
