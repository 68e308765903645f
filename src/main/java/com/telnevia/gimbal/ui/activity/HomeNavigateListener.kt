/*
 * Click handler that resolves the app module through ARouter and finishes every open activity
 * except the module's home activity; it passes null if no IAppModule is found.
 */
package com.telnevia.gimbal.ui.activity

import android.view.View

import cn.wandersnail.commons.base.AppHolder

import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.router.app.IAppModule

internal object HomeNavigateListener : View.OnClickListener {
    override fun onClick(view: View?) {
        val module = ARouter.getInstance().build("/app/module").navigation() as? IAppModule
        AppHolder.getInstance().finishAllWithout(module?.getHomeActivityClassName())
    }
}
