/*
 * Shows RemoteJoystickFragment directly in the shared container layout, with no permission check
 * before it.
 */
package com.telnevia.gimbal.ui.activity

import android.os.Bundle
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.ui.fragment.RemoteJoystickFragment

class RemoteJoystickActivity : BaseActivity() {
    override fun configureStatusBar(config: ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.Layout.layout_container)
        // Uses replace rather than add, so only one fragment occupies the container even after
        // recreation.
        supportFragmentManager.beginTransaction().replace(AppResources.Id.container, RemoteJoystickFragment()).commit()
    }
}
