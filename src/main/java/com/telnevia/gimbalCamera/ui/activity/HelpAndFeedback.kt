/*
 * Help and feedback screen whose only wired action is the my-feedback item, which opens
 * MyFeedbackActivity.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import com.telnevia.basic.ui.activity.BaseActivity
import com.manfrotto.gimbal.R
import kotlinx.android.synthetic.main.activity_help_and_feedback.*

class HelpAndFeedback : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_and_feedback)
        itemMyFeedback.setOnClickListener {
            startActivity(Intent(this, MyFeedbackActivity::class.java))
        }
    }

    // The empty body means nothing from the config is applied here.
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }
}
