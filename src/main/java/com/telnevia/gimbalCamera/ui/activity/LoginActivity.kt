/*
 * Login screen that shows EmailLoginFragment in its container and moves the logo below the status
 * bar.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import cn.wandersnail.commons.util.UiUtils
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbalCamera.ui.fragment.EmailLoginFragment
import com.manfrotto.gimbal.R
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.telnevia.data.R.id.container, EmailLoginFragment())
        transaction.commit()
        val params = ivLogo.layoutParams as ConstraintLayout.LayoutParams
        // The top margin is the status bar height plus 14 dp. For example, a 72 px status bar at
        // density 3 gives 72 + 42 = 114 px.
        params.topMargin = UiUtils.getStatusBarHeight() + UiUtils.dp2px(14f)
        ivLogo.layoutParams = params
    }

    // The empty body means no config settings are applied to this screen.
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }
}
