/*
 * Settings screen with logout, language selection and a hidden title-tap gesture that turns on
 * internal functions. The tap handler counts quick taps using two fields. Reaching the threshold
 * stores the flag through DebugSettings and shows the internal row. onResume re-reads that flag,
 * so the row's visibility follows the stored value.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import cn.wandersnail.commons.base.AppHolder
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.basic.model.entity.User
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.ArrowItem
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.ui.internalfunc.InternalFuncActivity
import com.manfrotto.gimbal.R

class SettingsActivity : BaseActivity() {
    /**
     * Time of the previous title tap in milliseconds. Starting at 0 makes the first tap always
     * count as slow.
     */
    private var lastClickTime = 0L
    /**
     * Number of title taps in a row that each came less than 180 ms after the one before.
     */
    private var clickCount = 0

    private fun initViews() {
        findViewById<ArrowItem>(ViewIds.id.itemExit).setOnClickListener {
            // Clears the saved login if there is one, opens LoginActivity, then finishes every
            // activity AppHolder tracks except those named LoginActivity.
            User.getLoginedInUser()?.clearLoginUser()
            startActivity(Intent(this, LoginActivity::class.java))
            AppHolder.getInstance().finishAllWithout(LoginActivity::class.java.name)
        }
        findViewById<ArrowItem>(ViewIds.id.itemMultiLanguage).setOnClickListener {
            startActivity(Intent(this, MultiLanguageActivity::class.java))
        }
        findViewById<SimpleTitleBar>(ViewIds.id.titleBar).titleView?.setOnClickListener {
            // A tap 180 ms or more after the last one resets the count to 0, not 1. So 16 taps are
            // needed, each under 180 ms apart: the first sets 0 and the next fifteen bring it to
            // 15.
            clickCount = if (System.currentTimeMillis() - lastClickTime < 180) {
                clickCount + 1
            } else 0
            lastClickTime = System.currentTimeMillis()
            if (clickCount >= 15) {
                // Reset so that enabling again needs a fresh run of taps; the flag itself stays
                // set.
                clickCount = 0
                //开启内部功能
                ToastUtils.showShort("内部功能已开启")
                DebugSettings.setInternalFunctionsEnabled(true)
                findViewById<LinearLayout>(ViewIds.id.layoutInternal).visibility = View.VISIBLE
            }
        }
        findViewById<LinearLayout>(ViewIds.id.layoutInternal).setOnClickListener {
            startActivity(Intent(this, InternalFuncActivity::class.java))
        }
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so the row matches the stored flag whenever the screen comes
        // back to the foreground.
        findViewById<LinearLayout>(ViewIds.id.layoutInternal).visibility = if (DebugSettings.isInternalFunctionsEnabled()) View.VISIBLE else View.GONE

    }
}
