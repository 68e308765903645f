/*
 * Drives the splash screen: on create it injects and starts the gimbal module through ARouter,
 * then asks for location, storage and optionally phone-state permissions through a
 * PermissionsRequester whose results come back to onRequestResult. Once the permissions are
 * acceptable it waits about a second, then either logs in the stored user (or, in debug builds, a
 * user with a fixed id) and opens the home page, or opens the login page. A flag persisted in
 * DeviceUtils.mmkv remembers a phone-state refusal across launches, and the main-thread handler is
 * cleared on destroy.
 */
package com.telnevia.gimbalCamera.presenter

import android.Manifest
import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LifecycleOwner

import cn.wandersnail.commons.helper.PermissionsRequester
import cn.wandersnail.commons.util.SystemUtils

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.debug.DeviceUtils
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.SplashContract
import com.telnevia.router.gimbal.IGimbalModule

import io.reactivex.disposables.Disposable

import kotlin.jvm.JvmField

class SplashPresenter(view: SplashContract.View, model: SplashContract.Model) : BasePresenter<SplashContract.View, SplashContract.Model>(view, model), SplashContract.Presenter {
    @Autowired
    @JvmField
    var gimbalModule: IGimbalModule? = null

    /**
     * Main-looper handler, so the delayed navigation runs on the UI thread; onDestroy removes
     * everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var disposable: Disposable? = null
    private val application = MyApplication.instance
    /**
     * Set just before the delayed post in onRequestResult and used to compute that post's delay.
     */
    private var startTime: Long = 0
    private var permissionsRequester: PermissionsRequester? = null

    /**
     * 获取应用需要的权限
     */
    private fun getRequiredPermissions(): List<String> {
        // READ_PHONE_STATE is left out once onRequestResult has saved a refusal, so a user who
        // denied it is not asked again on later launches.
        val requiredPermissions = ArrayList<String>()
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!DeviceUtils.mmkv.decodeBool("deny_read_phone_state_permission")) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        return requiredPermissions
    }

    /**
     * 请求权限
     */
    private fun requestInitialPermissions() {
        // PermissionsRequester needs an Activity; if the view is not one, permissionsRequester
        // stays null and checkAndRequestPermissions, onActivityResult and
        // onRequestPermissionsResult do nothing.
        if (view is Activity) {
            permissionsRequester = PermissionsRequester(view as Activity)
            permissionsRequester?.setCallback(this)
            // On first run no request is made here; the view shows the permission explanation
            // prompt instead.
            if (!MyApplication.instance.isFirstRun) {
                permissionsRequester?.checkAndRequest(getRequiredPermissions())
            } else {
                //首次运行
                //显示权限说明弹窗
                view?.showPermissonsExplainPrompt()
            }
        }
    }

    override fun checkAndRequestPermissions() {
        permissionsRequester?.checkAndRequest(getRequiredPermissions())
    }

    override fun getSplashAd() {
        // The first argument is true for any orientation other than landscape; the callback's pair
        // is applied as the background only when it is non-null.
        model!!.getSplashAd(
            application.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE,
            AppUtils.instance.isSimplifiedChineseLocale
        ) {
            if (it != null) {
                view?.setBackgroundImage(it.first, it.second)
            }
        }
    }

    override fun onActivityResult(requestCode: Int) {
        permissionsRequester?.onActivityResult(requestCode)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        model!!.getDevelopEmailInfo()
        // Injection must run before the two gimbalModule calls, otherwise the field is still null
        // and both calls are skipped.
        ARouter.getInstance().inject(this)
        gimbalModule?.initGimbalModule()
        gimbalModule?.loadProperties(MyApplication.instance)
        requestInitialPermissions()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Passing null removes every pending callback, including the delayed login and navigation
        // post.
        handler.removeCallbacksAndMessages(null)
        disposable?.dispose()
        super.onDestroy(owner)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissionsRequester?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Called by PermissionsRequester through setCallback(this). It proceeds when nothing was
     * refused or only READ_PHONE_STATE was; e.g. refusing [READ_PHONE_STATE] continues, while
     * refusing [ACCESS_FINE_LOCATION] shows the request dialog instead.
     */
    override fun onRequestResult(refusedPermissions: MutableList<String>) {
        if (refusedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
            DeviceUtils.mmkv.encode("deny_read_phone_state_permission", true)
        }
        val onlyRefuseReadPhoneState =
            refusedPermissions.size == 1 && refusedPermissions[0] == Manifest.permission.READ_PHONE_STATE
        if (refusedPermissions.isEmpty() || onlyRefuseReadPhoneState) {
            application.isFirstRun = false
            startTime = System.currentTimeMillis()
            // The delay is 1000 minus the time elapsed since startTime; because startTime was set
            // just above, this comes to roughly 1000 ms.
            handler.postDelayed({
                var user = User.getLoginedInUser()
                if (user == null && SystemUtils.isRunInDebug(application)) {
                    user = User()
                    user.uniqueId = "debug@sample.example"
                }
                if (user != null) {
                    // Login and the avatar fetch run asynchronously; navigateToHomePage is called
                    // right after login starts, without waiting for its result.
                    model!!.login(user.uniqueId, object : OperateCallback {
                        override fun onSuccess() {
                            model!!.getUserFigure(user.uniqueId, object : LoadCallback<String> {
                                override fun onLoaded(data: String) {
                                    // Stores the fetched figure URL on the user and saves it as
                                    // the logged-in user.
                                    user.figureUrl = data
                                    user.saveLoginUser()
                                }

                                override fun onDataNotAvailable() {

                                }
                            })
                        }

                        override fun onError(t: Throwable?) {

                        }
                    })
                    view?.navigateToHomePage()
                } else {
                    view?.navigateToLoginPage()
                }
            }, 1000 - System.currentTimeMillis() + startTime)
        } else {
            view?.showRequestPermissionDialog()
        }
    }
}
