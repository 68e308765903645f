package com.telnevia.gimbal.ui.activity

import com.telnevia.basic.ui.activity.BaseActivity

/**
 * Declared only, so that the module's callers compile; the screen itself is still to be written.
 */
class FirmwareUpdateEntranceActivity : BaseActivity() {
    override fun configureStatusBar(config: ImmersiveConfig) {
    }
}
