package com.telnevia.gimbal.ui.activity.advancesettings

import com.telnevia.basic.ui.activity.BaseActivity

/**
 * Declared only, so that the module's callers compile; the screen itself is still to be written.
 */
class ModeKeyItemConfigActivity : BaseActivity() {
    override fun configureStatusBar(config: ImmersiveConfig) {
    }
}
