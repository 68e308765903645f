/*
 * Builds the advanced settings menu once, in onCreate. Each candidate page is paired with the
 * presenter's support check, its title string and the activity it opens. Unsupported pages are
 * filtered out, and the remaining titles fill a RecyclerView whose clicks open the matching
 * activity by position. The remote-joystick row also needs remoteJoystickMode from the "property"
 * extra, which falls back to a new GimbalSettingFuncProperty. The auto-rotation row opens the
 * legacy page or the free-duration page, depending on the device's autoRotationProperty. Support
 * is read only at creation, so the rows do not change while the screen is open. Once the list is
 * built, the presenter watches the connection and calls exit to finish the screen.
 */
package com.telnevia.gimbal.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.GimbalAdvanceSettingsContract
import com.telnevia.gimbal.model.entity.GimbalSettingFuncProperty
import com.telnevia.gimbal.presenter.advancesettings.GimbalAdvanceSettingsPresenter
import com.telnevia.gimbal.ui.activity.advancesettings.AutoRotationActivity
import com.telnevia.gimbal.ui.activity.advancesettings.AutoRotationAkActivity
import com.telnevia.gimbal.ui.activity.advancesettings.DefaultModePowerOnActivity
import com.telnevia.gimbal.ui.activity.advancesettings.FollowModeActivity
import com.telnevia.gimbal.ui.activity.advancesettings.FollowSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.HorizontalCalibrationActivity
import com.telnevia.gimbal.ui.activity.advancesettings.JoystickSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.ModeKeyConfigActivity
import com.telnevia.gimbal.ui.activity.advancesettings.MotorStrengthActivity
import com.telnevia.gimbal.ui.activity.advancesettings.SceneSettingsActivity
import com.telnevia.gimbal.ui.activity.advancesettings.TriggerKeyConfigActivity
import com.telnevia.gimbal.ui.adapter.GimbalAdvancedSettingsAdapter

/**
 * Advanced gimbal settings: a row for each advanced page that the connected gimbal supports.
 * Extra "property": a GimbalSettingFuncProperty; its remoteJoystickMode shows the joystick row.
 */
class GimbalAdvanceSettingsActivity : TitleBarInitMvpActivity<GimbalAdvanceSettingsContract.View, GimbalAdvanceSettingsContract.Presenter>(),
    GimbalAdvanceSettingsContract.View {

    override fun createPresenter(): GimbalAdvanceSettingsContract.Presenter = GimbalAdvanceSettingsPresenter(this, this)

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is shared with other list pages, which is why the title is set here and the
        // description view is hidden.
        setContentView(R.layout.activity_simple_recycler_list_page)
        val titleBar = findViewById<SimpleTitleBar>(R.id.titleBar)
        styleTitleBar(titleBar)
        titleBar.setTitle(R.string.gimbal_advance_settings)
        findViewById<View>(R.id.tvDesc).visibility = View.GONE
        // A missing extra gives a default property, whose remoteJoystickMode decides whether the
        // joystick row can appear.
        val property = intent.getParcelableExtra("property") ?: GimbalSettingFuncProperty()
        // The pages that the gimbal supports, each with the screen it opens.
        val rows = listOf(
            Triple(presenter.isFollowSettingSupported(), R.string.follow_setting, FollowSettingsActivity::class.java),
            Triple(presenter.isModeKeyConfigSupported(), R.string.mode_key_settings, ModeKeyConfigActivity::class.java),
            Triple(presenter.isTriggerKeyConfigSupported(), R.string.trigger_key_setting, TriggerKeyConfigActivity::class.java),
            Triple(presenter.isMotorStrengthSupported(), R.string.motor_power, MotorStrengthActivity::class.java),
            Triple(presenter.isShootingSceneSupported(), R.string.shooting_scene, SceneSettingsActivity::class.java),
            Triple(presenter.isHorizontalCalibrationSupported(), R.string.level_calibration, HorizontalCalibrationActivity::class.java),
            Triple(presenter.isJoystickSettingSupported(), R.string.joystick_setting, JoystickSettingsActivity::class.java),
            Triple(presenter.isFollowModeSupported(), R.string.follow_mode, FollowModeActivity::class.java),
            Triple(presenter.isDefaultModeOnStartupSupported(), R.string.default_mode_power_on, DefaultModePowerOnActivity::class.java),
            // the speed lists are the legacy (protocols 0/1) page; the others set free durations
            Triple(presenter.isAutoRotateSupported(), R.string.auto_rotation, if (presenter.device?.properties?.autoRotationProperty?.legacy == true)
                AutoRotationActivity::class.java else AutoRotationAkActivity::class.java),
            Triple(property.remoteJoystickMode && presenter.isJoystickControllSupported(), R.string.gimbal_remote_joystick, RemoteJoystickActivity::class.java),
        ).filter { it.first }
        // The titles keep the order of the filtered rows, so a clicked position indexes rows
        // directly to find the activity.
        val adapter = GimbalAdvancedSettingsAdapter(rows.map { getString(it.second) }.toMutableList())
        adapter.setOnItemClickListener { _: BaseQuickAdapter<*, *>?, _: View?, position: Int ->
            startActivity(Intent(this, rows[position].third))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The connection is watched only after the list is built, so an exit call always finds a
        // fully set-up screen.
        presenter.listenConnectionState(this)
    }

    override fun exit() {
        finish()
    }

    /**
     * Both loading callbacks are empty because this screen shows no loading state.
     */
    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
