/*
 * Edits the gimbal joystick's heading and pitch reverse switches and speed seek bars together with
 * JoystickSettingsPresenter. The presenter pushes loaded values in through updateParams, which
 * fills the controls and only then shows the title bar's save text. Tapping save packs the
 * controls into a JoystickSetting for presenter.set, and the success callback shows a toast and
 * closes the page. The two speed panels are resized only when the configuration changes.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.content.res.Configuration
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.SeekBar

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.textview.SwitchButton

import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.AppResources.GimbalResIds
import com.telnevia.gimbal.AppResources.Id
import com.telnevia.gimbal.AppResources.Layout
import com.telnevia.gimbal.contract.advancesettings.JoystickSettingsContract
import com.telnevia.gimbal.presenter.advancesettings.JoystickSettingsPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.lib.gimbal.data.JoystickSetting

/**
 * 摇杆灵敏度设置页面
 *
 * @constructor Create empty Joystick settings activity
 */
class JoystickSettingsActivity: TitleBarInitMvpActivity<JoystickSettingsContract.View, JoystickSettingsContract.Presenter>(),JoystickSettingsContract.View {
    /**
     * Created in initViews. Until then the safe calls in showLoading and hideLoading do nothing.
     */
    private var loadingDialog: LoadDialog? = null

    override fun showLoading() {
        loadingDialog?.show()
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(GimbalResIds.save_fail)
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(GimbalResIds.save_success)
        // 退出当前页面
        finish()
    }

    override fun showSetFailedPrompt() {

    }

    override fun updateParams(params: JoystickSetting) {
       applySettings(params)
       // The save text starts hidden in initViews, so nothing can be submitted before a loaded
       // JoystickSetting has filled the controls.
       findViewById<SimpleTitleBar>(Id.titleBar).setEndTextVisible(true)
    }

    /**
     * Apply settings 应用设置的数据
     *
     * @param params 数据对象
     */
    private fun applySettings(params: JoystickSetting) {
        // 航向反转
        findViewById<SwitchButton>(Id.sw_heading_reverse).isChecked = params.courseReverse > 0
        // 俯仰反转
        findViewById<SwitchButton>(Id.sw_pitch_reverse).isChecked = params.pitchReverse > 0
       // 水平方向速度
       findViewById<SeekBar>(Id.sbCourseSpeed).progress = params.courseSpeed
        // 垂直方向速度
         findViewById<SeekBar>(Id.sbPitchSpeed).progress = params.pitchSpeed
    }

    override fun createPresenter(): JoystickSettingsContract.Presenter {
        return JoystickSettingsPresenter(this, this)
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    /**
     * Submit settings 提交设置的数据
     *
     */
    private fun submitSettings() {
        // The positional arguments are heading reverse, heading speed, pitch reverse and pitch
        // speed, and they must match JoystickSetting's constructor order. Switches map to 1 or 0,
        // but applySettings treats any value above 0 as on, so a stored 2 is written back as 1.
        presenter.set(
            JoystickSetting(
                if (findViewById<SwitchButton>(Id.sw_heading_reverse).isChecked) 1 else 0,
                findViewById<SeekBar>(Id.sbCourseSpeed).progress,
                if (findViewById<SwitchButton>(Id.sw_pitch_reverse).isChecked) 1 else 0,
                findViewById<SeekBar>(Id.sbPitchSpeed).progress
            )
        )
    }

    private fun initViews() {

        loadingDialog = LoadDialog(this)
        findViewById<SimpleTitleBar>(Id.titleBar).run {
            styleTitleBar(findViewById(Id.titleBar))
            setEndText(GimbalResIds.save)
            setTitle(GimbalResIds.joystick_setting)
            setEndTextVisible(false)
            // The listener is attached once here; the end text's visibility is what gates
            // submitting.
            setEndTextClickListener {
                    submitSettings()
            }
        }
    }

    /**
     * This is the only caller of updateLayoutForOrientation, and onCreate does not call it, so the
     * starting layout comes from the XML.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.d("JoystickSettingsActivity", "orientation:${newConfig.orientation}")
        updateLayoutForOrientation(newConfig.orientation)
    }

    /**
     * Update layout for orientation 横竖屏时调整布局
     *
     * @param orientation 屏幕方向
     */
    private fun updateLayoutForOrientation(orientation: Int) {
        // Both speed panels must have LinearLayout parents, because their params are cast to
        // LinearLayout.LayoutParams; any other parent would throw ClassCastException.
        val lpt = findViewById<LinearLayout>(Id.rocker_pitch_speed).layoutParams as LayoutParams
        val lph = findViewById<LinearLayout>(Id.rocker_heading_speed).layoutParams as LayoutParams
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lpt.width = LayoutParams.MATCH_PARENT
            lpt.height = LayoutParams.WRAP_CONTENT
            lph.width = LayoutParams.MATCH_PARENT
            lph.height = LayoutParams.WRAP_CONTENT
            lpt.leftMargin = 0
            lph.leftMargin = 0
        }else{
            // In landscape each panel is half the screen wide and is pushed right by the same
            // margin. On a 2000 px wide screen both get width 1000 and leftMargin 1000, so they
            // fill the right half.
            lpt.width = UiUtils.getDisplayScreenWidth()/2
            lpt.height = LayoutParams.WRAP_CONTENT
            lph.width = UiUtils.getDisplayScreenWidth()/2
            lph.height = LayoutParams.WRAP_CONTENT
            lpt.leftMargin = UiUtils.getDisplayScreenWidth()/2
            lph.leftMargin = UiUtils.getDisplayScreenWidth()/2
        }
        // Assigning the params back makes the changed width and margin take effect.
        findViewById<LinearLayout>(Id.rocker_pitch_speed).layoutParams = lpt
        findViewById<LinearLayout>(Id.rocker_heading_speed).layoutParams = lph
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            Layout.ac_advance_rocker
        )
        initViews()
    }
}
