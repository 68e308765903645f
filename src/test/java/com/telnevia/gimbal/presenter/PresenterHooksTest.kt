package com.telnevia.gimbal.presenter

import android.view.View
import com.telnevia.basic.R as BasicR
import com.telnevia.gimbal.R
import com.telnevia.gimbal.ui.activity.advancesettings.JoystickSettingsActivity
import com.telnevia.lib.gimbal.GimbalSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The presenters' first reads run from BasePresenter's onAttach, so a settings page shows what the
 * connected gimbal holds as soon as it opens.
 */
@RunWith(RobolectricTestRunner::class)
class PresenterHooksTest : GimbalSession() {
    @Test
    fun aSettingsPageReadsTheGimbalWhenItOpens() {
        connect()
        val controller = Robolectric.buildActivity(JoystickSettingsActivity::class.java).setup()
        val page = controller.get()
        val save = page.findViewById<View>(R.id.titleBar).findViewById<View>(BasicR.id.tvEnd)
        // Save shows once the settings have been read from the gimbal
        waitFor("the joystick settings are read") { save.visibility == View.VISIBLE }
        controller.destroy()
    }
}
