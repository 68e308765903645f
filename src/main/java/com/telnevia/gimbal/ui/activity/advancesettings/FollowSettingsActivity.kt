/*
 * Shows four seek bars for the course and pitch dead zones and speeds, fills them from a
 * FollowSetting given to updateParams, and sends their raw positions to presenter.set when the
 * title bar's save text is tapped. Save stays hidden until updateParams has run, so default bar
 * positions cannot be saved before any settings were read. One LoadDialog backs showLoading and
 * hideLoading. A successful save closes the screen. A failed save or a failed read only shows a
 * toast. Configuration changes handled by the activity resize the four row containers.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.content.res.Configuration
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.SeekBar

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.advancesettings.FollowSettingsContract
import com.telnevia.gimbal.presenter.advancesettings.FollowSettingsPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.lib.gimbal.data.FollowSetting

class FollowSettingsActivity :
    TitleBarInitMvpActivity<FollowSettingsContract.View, FollowSettingsContract.Presenter>(),
    FollowSettingsContract.View, TagProvider {

    /**
     * Created in initViews. Before that, showLoading and hideLoading do nothing because of the
     * null-safe call.
     */
    private var loadDialog: LoadDialog? = null
    /**
     * Left empty, so this screen applies no immersive status bar settings of its own.
     */
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    /**
     * The presenter receives this activity as its view.
     */
    override fun createPresenter(): FollowSettingsContract.Presenter =
        FollowSettingsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews, because every findViewById there needs the inflated layout.
        setContentView(AppResources.Layout.ac_advance_follow)
        initViews()
    }

    private fun initViews() {
        loadDialog = LoadDialog(this)
        styleTitleBar(findViewById<SimpleTitleBar>(AppResources.Id.titleBar))
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndText(AppResources.GimbalResIds.save)
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setTitle(AppResources.GimbalResIds.follow_setting)
        // The save button only shows once the current settings have been read
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextVisible(false)
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextClickListener {
            saveSettings()

        }
        // Dead-zone bars run from 0 to 4500 and speed bars from 0 to 100. Progress is saved
        // unscaled, so FollowSetting receives values in these same ranges.
        findViewById<SeekBar>(AppResources.Id.sbCourseDead).max = 4500
        findViewById<SeekBar>(AppResources.Id.sbCourseSpeed).max = 100
        findViewById<SeekBar>(AppResources.Id.sbPitchDead).max = 4500
        findViewById<SeekBar>(AppResources.Id.sbPitchSpeed).max = 100
    }

    private fun saveSettings() {
        Logger.d(
            logTag(),
            "heading_dead:${findViewById<SeekBar>(AppResources.Id.sbCourseDead).progress}" +
                    "heading_speed:${findViewById<SeekBar>(AppResources.Id.sbCourseSpeed).progress}" +
                    "pitch_dead:${findViewById<SeekBar>(AppResources.Id.sbPitchDead).progress}" +
                    " pitch_speed:${findViewById<SeekBar>(AppResources.Id.sbPitchSpeed).progress}"
        )

        // Copies each bar's progress straight into the setting, e.g. a course dead bar at 1200
        // gives courseDead = 1200.
        val setting = FollowSetting(
            courseDead = findViewById<SeekBar>(AppResources.Id.sbCourseDead).progress,
            courseSpeed = findViewById<SeekBar>(AppResources.Id.sbCourseSpeed).progress,
            pitchDead = findViewById<SeekBar>(AppResources.Id.sbPitchDead).progress,
            pitchSpeed = findViewById<SeekBar>(AppResources.Id.sbPitchSpeed).progress
        )
        // The outcome is not handled here. The view's prompt methods report success or failure.
        presenter.set(setting)
    }

    override fun showLoading() {
        loadDialog?.apply {
            show()
        }
    }

    override fun hideLoading() {
        loadDialog?.apply {
            dismiss()
        }
    }

    /**
     * Android calls this only when the activity handles the change itself instead of being
     * recreated. The first layout comes from XML, since onCreate never calls updateLayout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout(newConfig.orientation)
    }

    // Portrait stacks the rows full width; otherwise each row takes half the screen width
    private fun updateLayout(orientation: Int) {
        // Each variable holds a different row's params (C pitch speed, D pitch dead, P course
        // speed, Y course dead). The casts require each row's parent to be a LinearLayout.
        val paramSbCLayout = findViewById<LinearLayout>(AppResources.Id.layoutPitchSpeed).layoutParams as LinearLayout.LayoutParams
        val paramSbDLayout = findViewById<LinearLayout>(AppResources.Id.layoutPitchDead).layoutParams as LinearLayout.LayoutParams
        val paramSbPLayout = findViewById<LinearLayout>(AppResources.Id.layoutCourseSpeed).layoutParams as LinearLayout.LayoutParams
        val paramSbYLayout = findViewById<LinearLayout>(AppResources.Id.layoutCourseDead).layoutParams as LinearLayout.LayoutParams
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            paramSbCLayout.width = LinearLayout.LayoutParams.MATCH_PARENT
            paramSbDLayout.width = LinearLayout.LayoutParams.MATCH_PARENT
            paramSbPLayout.width = LinearLayout.LayoutParams.MATCH_PARENT
            paramSbYLayout.width = LinearLayout.LayoutParams.MATCH_PARENT
            paramSbCLayout.leftMargin = 0
            paramSbDLayout.leftMargin = 0
            paramSbPLayout.leftMargin = 0
            paramSbYLayout.leftMargin = 0

        } else {
            // With a 2000 px screen width, each row becomes 1000 px wide with a 1000 px left
            // margin, so every row sits in the right half.
            paramSbCLayout.width = UiUtils.getDisplayScreenWidth() / 2
            paramSbDLayout.width = UiUtils.getDisplayScreenWidth() / 2
            paramSbPLayout.width = UiUtils.getDisplayScreenWidth() / 2
            paramSbYLayout.width = UiUtils.getDisplayScreenWidth() / 2
            paramSbCLayout.leftMargin = UiUtils.getDisplayScreenWidth() / 2
            paramSbDLayout.leftMargin = UiUtils.getDisplayScreenWidth() / 2
            paramSbPLayout.leftMargin = UiUtils.getDisplayScreenWidth() / 2
            paramSbYLayout.leftMargin = UiUtils.getDisplayScreenWidth() / 2


        }
        // Reassigning the params makes the views lay out again with the new width and margin.
        findViewById<LinearLayout>(AppResources.Id.layoutPitchSpeed).layoutParams = paramSbCLayout
        findViewById<LinearLayout>(AppResources.Id.layoutPitchDead).layoutParams = paramSbDLayout
        findViewById<LinearLayout>(AppResources.Id.layoutCourseDead).layoutParams = paramSbYLayout
        findViewById<LinearLayout>(AppResources.Id.layoutCourseSpeed).layoutParams = paramSbPLayout
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.save_success)
        // Closes the screen only after a successful save.
        finish()
    }

    override fun showSetFailedPrompt() {
        // The screen stays open with the user's values, so the save can be retried.
        ToastUtils.showShort(AppResources.GimbalResIds.save_fail)
    }

    /**
     * If no read has succeeded, save stays hidden, because only updateParams shows it.
     */
    override fun showGetFailedPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.read_fail)
    }

    override fun updateParams(params: FollowSetting) {
        updateSeekBars(params)
        // Enables saving only once real values are in the bars.
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextVisible(true)
    }

    private fun updateSeekBars(settings: FollowSetting) {
        // SeekBar clamps values to its max, so a courseDead of 5000 shows as 4500, and saving
        // would then write 4500.
        findViewById<SeekBar>(AppResources.Id.sbCourseDead).progress = settings.courseDead
        findViewById<SeekBar>(AppResources.Id.sbCourseSpeed).progress = settings.courseSpeed
        findViewById<SeekBar>(AppResources.Id.sbPitchDead).progress = settings.pitchDead
        findViewById<SeekBar>(AppResources.Id.sbPitchSpeed).progress = settings.pitchSpeed
    }
}
