/*
 * Lets the user pick one of four gimbal shooting-scene modes and, for custom mode, a follow speed
 * and dead area, then saves the choice through the presenter. The presenter supplies the device's
 * current scene through updateParams, and bindScene copies it into the radio buttons and sliders.
 * A radio tap, or bindScene, goes through selectMode, which records sceneMode, moves the check
 * icon and shows the slider panel only for a supported custom mode. The save button stays hidden
 * until that first read arrives. saveScene then packs sceneMode and, when allowed, the slider
 * values into a ShootingScene for presenter.set.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils

import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.advancesettings.SceneSettingsContract
import com.telnevia.gimbal.presenter.advancesettings.SceneSettingsPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.lib.gimbal.data.ShootingScene

import kotlinx.android.synthetic.main.ac_advance_scene.*

class SceneSettingsActivity : TitleBarInitMvpActivity<SceneSettingsContract.View, SceneSettingsContract.Presenter>(),SceneSettingsContract.View, RadioGroup.OnCheckedChangeListener{
    private var loadDialog: LoadDialog? = null
    // Set only from the device's reply in bindScene, and false before it. It both gates the custom
    // slider panel in selectMode and decides whether saveScene sends slider values.
    private var customModeSupported = false
    // Holds 0 normal, 1 smooth, 2 sport or 3 custom, as mapped in onCheckedChanged, and becomes
    // the mode of the saved ShootingScene.
    private var sceneMode = 0

    override fun createPresenter(): SceneSettingsContract.Presenter {
        return SceneSettingsPresenter(this,this)
    }

    // selectMode sets isChecked itself, which can call back here with the same id; the repeated
    // selectMode pass leaves the state unchanged.
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val mode = when(checkedId) {
            AppResources.Id.rbNormal -> 0
            AppResources.Id.rbSmooth -> 1
            AppResources.Id.rbSport -> 2
            AppResources.Id.rbCustom -> 3
            else -> return
        }
        selectMode(mode)
    }


    // Rotating calls this instead of rebuilding the activity, so the follow rows are resized here
    // to the new orientation.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateFollowLayout(newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.Layout.ac_advance_scene)
        initViews()
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    private fun initViews(){
        loadDialog = LoadDialog(this)
        titleBar.run {
            styleTitleBar(this)
            setEndText(AppResources.GimbalResIds.save)
            setTitle(AppResources.GimbalResIds.shooting_scene)
            // Hidden until updateParams shows it, so nothing can be saved before the device's
            // scene has been read.
            setEndTextVisible(false)
            setEndTextClickListener{
                saveScene()
            }
        }

        findViewById<RadioGroup>(AppResources.Id.rgSceneMode).setOnCheckedChangeListener(this)
        // Both sliders top out at 9, and their progress is what saveScene sends when custom mode
        // is supported.
        sbFollowSpeed.max = 9
        sbFollowDead.max = 9
    }

    private fun saveScene(){
        // For example, with sport selected this builds ShootingScene(2) with no dead area or speed
        // set.
        val scene = ShootingScene(sceneMode).apply {
            // Dead area and speed are only sent when the device supports custom mode
            if (customModeSupported) {
                setDeadArea(sbFollowDead.progress)
                setSpeed(sbFollowSpeed.progress)
            }
        }
        presenter.set(scene)
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.read_fail)
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.save_fail)
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.save_success)
        // The screen closes only on success; after a failed save it stays open so the user can
        // retry.
        finish()
    }

    override fun updateParams(params: ShootingScene) {
        bindScene(params)
        titleBar.setEndTextVisible(true)
    }

    // customModeSupported must be set before selectMode(scene.mode) runs, or mode 3 would not show
    // the slider panel. The fallback selectMode(0) runs earlier, but it does not depend on that
    // flag.
    private fun bindScene(scene: ShootingScene) {
        if (scene.mode == -1) {
            // 默认选中普通模式
            selectMode(0)
        }
        customModeSupported = scene.isSupportCustomMode
        rbCustom.visibility = if (scene.isSupportCustomMode) View.VISIBLE else View.GONE
        if (scene.mode != -1) {
            selectMode(scene.mode)
        }
        scene.deadArea.let {
            sbFollowDead.progress = it
        }
        scene.speed.let {
            sbFollowSpeed.progress = it
        }
        Logger.d("SceneSettingsActivity", "deadArea:${scene.deadArea}，speed:${scene.speed}")
    }

    // Each call first clears the check icon from all four buttons and hides the panel. A mode
    // outside 0..3 returns early with sceneMode already stored and no button marked.
    private fun selectMode(mode: Int) {
        sceneMode = mode
        rbNormal.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        rbSmooth.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        rbSport.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        rbCustom.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        layoutSceneSetting.visibility = View.GONE
        var selectedId = 0
        when (mode) {
            0 -> {
                rbNormal.isChecked = true
                selectedId = AppResources.Id.rbNormal
            }
            1 -> {
                rbSmooth.isChecked = true
                selectedId = AppResources.Id.rbSmooth
            }
            2 -> {
                rbSport.isChecked = true
                selectedId = AppResources.Id.rbSport
            }
            3 -> {
                // When custom mode is unsupported, rbCustom is left unchecked and the panel stays
                // hidden, yet sceneMode is still 3.
                if (customModeSupported) {
                    rbCustom.isChecked = true
                    layoutSceneSetting.visibility = View.VISIBLE
                }
                selectedId = AppResources.Id.rbCustom
            }
            else -> return
        }
        // Every branch that reaches this point has set selectedId, so the lookup never uses 0.
        findViewById<RadioButton>(selectedId)
            .setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.ProductType.g_sure, 0)
    }

    // With a 1920-pixel-wide screen outside portrait, each row becomes 960 wide with a 960 left
    // margin, filling the right half.
    private fun updateFollowLayout(orientation:Int){
        val layoutFollowSpeedParams = layoutFollowSpeed.layoutParams as LinearLayout.LayoutParams
        val layoutFollowDeadParams = layoutFollowDead.layoutParams as LinearLayout.LayoutParams
        // Portrait: full width; any other orientation: half width, shifted right
        when(orientation){
            Configuration.ORIENTATION_PORTRAIT -> {
                layoutFollowSpeedParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                layoutFollowDeadParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                layoutFollowSpeedParams.leftMargin = 0
                layoutFollowDeadParams.leftMargin = 0
            }
            else -> {
                layoutFollowSpeedParams.width = UiUtils.getDisplayScreenWidth()/2
                layoutFollowDeadParams.width = UiUtils.getDisplayScreenWidth()/2
                layoutFollowSpeedParams.leftMargin = UiUtils.getDisplayScreenWidth()/2
                layoutFollowDeadParams.leftMargin = UiUtils.getDisplayScreenWidth()/2
            }
        }
        // Assigning the params back makes the views lay themselves out again with the new width
        // and margin.
        layoutFollowSpeed.layoutParams = layoutFollowSpeedParams
        layoutFollowDead.layoutParams = layoutFollowDeadParams
    }
}
