/*
 * MVP contract for the home screen. The presenter takes its activity through initialize, then
 * offers a nullable gimbal fragment and version update handling. The view shows prompts for a
 * found version, a download in progress, a failed update or new version info.
 */
package com.telnevia.gimbalCamera.contract

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView

interface HomeContract {
    interface View : IView {
        fun showFindNewVersionPrompt(content: String, version: String, fileSize: String)
        fun showUpdateFailPrompt()
        fun showDownloadingPrompt()
        fun showNewVersionInfoPrompt()
    }

    interface Presenter : IPresenter<View> {
        fun initialize(activity: FragmentActivity)
        val gimbalFragment: Fragment?
        fun updateVersion()
        fun handleNewVersion(forcePrompt: Boolean)
    }
}
