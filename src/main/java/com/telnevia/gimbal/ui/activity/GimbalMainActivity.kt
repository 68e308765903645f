/*
 * Hosts the gimbal's main screen: onCreate sets a light status bar and the shared container
 * layout, then asks a PermissionsRequester for the storage and coarse-location permissions. The
 * requester reports back through onRequestResult, which puts RemoteJoystickFragment into the
 * container only if nothing was refused. The system's permission and activity results are
 * forwarded to the requester so that it can finish its check. On destroy, the gimbal module is
 * torn down.
 */
package com.telnevia.gimbal.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import cn.wandersnail.commons.helper.PermissionsRequester
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.ui.fragment.RemoteJoystickFragment

/**
 * 主界面Activity
 */
class GimbalMainActivity : BaseActivity(), PermissionsRequester.Callback {

    private var permissionsRequester: PermissionsRequester? = null

    /**
     * If any permission is refused, no fragment is added and the container stays empty.
     */
    override fun onRequestResult(refusedPermissions: MutableList<String>) {
        if (refusedPermissions.isEmpty()) {
            supportFragmentManager.beginTransaction().replace(AppResources.Id.container, RemoteJoystickFragment()).commit()
        }
    }

    /**
     * Supplies the permission list that onCreate passes to checkAndRequest.
     */
    private fun applyCutoutPadding(): MutableList<String> {
        return mutableListOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is an assignment, not an OR, so any other system UI flags already set on the
            // decor view are cleared.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(AppResources.Layout.layout_container)
        permissionsRequester = PermissionsRequester(this)
        // The callback must be set before checkAndRequest so that the result reaches
        // onRequestResult.
        permissionsRequester?.callback = this
        permissionsRequester?.checkAndRequest(applyCutoutPadding())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The requester only learns the user's answer through this forwarded call.
        permissionsRequester?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so the module is released while the activity is still
        // alive.
        GimbalModule.getInstance().destroyGimbalModule()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded; the result code and data are not passed on.
        permissionsRequester?.onActivityResult(requestCode)
    }

}
