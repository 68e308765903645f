/*
 * Sets up the about screen. The official-site item opens a locale-dependent site through
 * ACTION_VIEW, the service-outlet item opens ServiceOutletsActivity, and the version label shows a
 * fixed string.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.ui.activity.BaseActivity
import com.manfrotto.gimbal.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        itemOfficial.setOnClickListener {
            // The Chinese site is used when the locale check reports Chinese; otherwise the
            // international site is used.
            val url = if (AppUtils.instance.isChineseLocale()) {
                "http://www.vendor-cn.example/"
            } else {
                "http://www.vendor-intl.example/"
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        itemServiceOutlet.setOnClickListener {
            startActivity(Intent(this, ServiceOutletsActivity::class.java))
        }
        tvVer.text = "V 1.1.0"
    }

    // The empty body means this screen applies nothing from the given config.
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }
}
