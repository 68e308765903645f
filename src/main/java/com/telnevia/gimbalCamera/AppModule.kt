/*
 * Exposes this app's screens, product images and channel checks to other modules through
 * IAppModule. It is registered with ARouter under a route path, so callers look it up instead of
 * constructing it. Channel questions go to MyApplication.instance, so the application must already
 * be created when they are asked.
 */
package com.telnevia.gimbalCamera

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.telnevia.gimbalCamera.model.ProductInfoHelper
import com.telnevia.gimbalCamera.ui.activity.HomeActivity
import com.telnevia.gimbalCamera.ui.activity.SettingsActivity
import com.telnevia.gimbalCamera.ui.activity.TutorialActivity
import com.telnevia.router.app.IAppModule
import java.io.File

@Route(path = "/app/module")
class AppModule : IAppModule {
    /**
     * Created by the first getGimbalProductImage call and reused for later requests.
     */
    private var imageLoader: ProductInfoHelper? = null
    override fun init(context: Context?) {
    }

    override fun getGimbalProductImage(officialName: String, callback: (File) -> Unit) {
        if (imageLoader == null) {
            imageLoader = ProductInfoHelper()
        }
        // The loader may hand back a null file. In that case callback is not invoked at all, so
        // callers get no signal for a missing image.
        imageLoader!!.loadProductImage(officialName) { it?.let(callback) }
    }

    override fun getHomeActivityClassName(): String {
        return HomeActivity::class.java.name
    }

    override fun getSettingsActivityClass(): Class<*> {
        return SettingsActivity::class.java
    }

    override fun getTutorialActivityClassName(): String {
        return TutorialActivity::class.java.name
    }

    override fun isType(type: String): Boolean {
        return MyApplication.instance.isChannel(type)
    }


    companion object {
        fun canInApplicationUpdate(): Boolean {
            return MyApplication.instance.isChannel("full")
        }
    }
}
