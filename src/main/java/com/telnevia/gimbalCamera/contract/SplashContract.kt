/*
 * MVP contract for the splash screen. The presenter also acts as a PermissionsRequester callback
 * and takes permission and activity results by request code. The view shows the privacy policy
 * with a yes or no callback, sets a background image with its ad link, shows permission prompts
 * and navigates to home or login. The model handles login, user figure lookup, develop email info
 * and the splash ad.
 */
package com.telnevia.gimbalCamera.contract

import cn.wandersnail.commons.helper.PermissionsRequester
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.gimbalCamera.model.entity.StringPair

interface SplashContract {
    interface Presenter : IPresenter<View>, PermissionsRequester.Callback {

        /**
         * 获取启动广告页
         */
        fun getSplashAd()

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
        fun onActivityResult(requestCode: Int)
        fun checkAndRequestPermissions()
    }

    interface Model : IModel {
        /**
         * These callbacks are nullable, unlike those in EmailLoginContract.Model, so a caller may
         * pass none. getSplashAd below hands a nullable StringPair to its lambda, and that lambda
         * must handle null.
         */
        fun getUserFigure(mail: String, callback: LoadCallback<String>?)
        fun login(mail: String, callback: OperateCallback?)
        fun getDevelopEmailInfo()

        /**
         * 获取闪屏广告
         *
         * @param portrait  是否竖屏
         * @param zh 是否中文
         * @param callback 回调处理
         */
        fun getSplashAd(portrait: Boolean, zh: Boolean, callback: (StringPair?) -> Unit)
    }

    interface View : IView {
        /**
         * 显示隐私政策说明文本
         * @param callback 回调
         */
        fun showPrivacyPolicy(callback: (Boolean) -> Unit)
        fun setBackgroundImage(path: String, adLink: String)
        fun navigateToHomePage()
        fun navigateToLoginPage()
        fun showPermissonsExplainPrompt()
        fun showRequestPermissionDialog()
    }
}
