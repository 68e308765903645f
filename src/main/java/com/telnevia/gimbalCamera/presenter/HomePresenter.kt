/*
 * Connects the home screen to a gimbal module that ARouter supplies through the @Autowired field,
 * which is injected in init. initialize sets the module up and enables its event listener for the
 * given activity, gimbalFragment asks the module for its fragment, and onDestroy tears the module
 * down before the base presenter's own destroy handling. Every module call is null-checked, so if
 * ARouter finds no module these steps do nothing and gimbalFragment is null.
 */
package com.telnevia.gimbalCamera.presenter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.HomeContract
import com.telnevia.router.gimbal.IGimbalModule

class HomePresenter(view:HomeContract.View): BasePresenter<HomeContract.View,IModel>(view,null),
    HomeContract.Presenter {

    private val application = MyApplication.instance

    // the last home's destroy tore the module down: a home made again (new language, new log in) sets it up again
    private fun initGimbal(){
        gimbleModule?.initGimbalModule()
    }


    override fun updateVersion() {

    }



    override fun handleNewVersion(forcePrompt: Boolean) {

    }


    /**
     * A public JVM field, because the injector class assigns it directly from outside.
     */
    @Autowired
    @JvmField
    var gimbleModule:IGimbalModule?=null
    init {
        // Runs during construction, so gimbleModule is set before initialize or gimbalFragment is
        // used.
        ARouter.getInstance().inject(this)
    }
    override val gimbalFragment: Fragment?
        get() = gimbleModule?.getGimbalFragment()

    override fun initialize(activity: FragmentActivity) {
        // The module is set up first; then its event listener is enabled for this activity.
        initGimbal()
        gimbleModule?.enableGimbalEventListener(activity)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }


    override fun onDestroy(owner: LifecycleOwner) {
        // The module is destroyed before the base presenter's own destroy handling runs.
        gimbleModule?.destroyGimbalModule()
        super.onDestroy(owner)
    }

}
