/*
 * Shows either the shooting-scene choice or the four follow sliders, together with the two reverse
 * boxes; init chooses once, by whether the presenter supports scenes. The presenter fills the
 * views through the updateParams overloads. The last scene read is kept in scene, so saving a
 * scene can carry its dead area and speed along. save reads the views and hands the presenter a
 * ShootingScene or a FollowSetting, plus the reverse flags. The restore button opens a separate
 * dialog and closes this one.
 */
package com.telnevia.gimbal.ui.dialog

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.mvp.BaseMvpDialog
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.GimbalSettingsContract
import com.telnevia.gimbal.presenter.GimbalSettingsPresenter
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.FollowSetting
import com.telnevia.lib.gimbal.data.ShootingScene

/**
 * The gimbal settings dialog: the shooting scene where the gimbal has scenes, else its follow dead
 * zones and speeds; course and pitch reverse; save, and restore the gimbal's defaults.
 */
class GimbaSettingsDialog(private val fragmentActivity: FragmentActivity) :
    BaseMvpDialog<GimbalSettingsContract.View, GimbalSettingsContract.Presenter>(fragmentActivity, R.layout.dialog_gimbal_settings),
    GimbalSettingsContract.View {
    private val rgScene = view.findViewById<RadioGroup>(R.id.rgSceneMode)
    private val layoutFollow = view.findViewById<View>(R.id.layoutFollow)
    private val sbCourseDead = view.findViewById<SeekBar>(R.id.sbCourseDead)
    private val sbCourseSpeed = view.findViewById<SeekBar>(R.id.sbCourseSpeed)
    private val sbPitchDead = view.findViewById<SeekBar>(R.id.sbPitchDead)
    private val sbPitchSpeed = view.findViewById<SeekBar>(R.id.sbPitchSpeed)
    private val cbCourseReverse = view.findViewById<CheckBox>(R.id.cbCourseReverse)
    private val cbPitchReverse = view.findViewById<CheckBox>(R.id.cbPitchReverse)
    /**
     * The position of each button id is the scene mode it stands for, so mode 2 checks
     * rbSceneSport.
     */
    private val sceneIds = intArrayOf(R.id.rbSceneNormal, R.id.rbSceneSmooth, R.id.rbSceneSport, R.id.rbSceneCustom)
    /**
     * Last scene read from the gimbal; null until updateParams(ShootingScene) runs.
     */
    private var scene: ShootingScene? = null

    init {
        val sceneSupported = presenter.isShootingSceneSupported()
        rgScene.visibility = if (sceneSupported) View.VISIBLE else View.GONE
        layoutFollow.visibility = if (sceneSupported) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.btnSave).setOnClickListener { save() }
        view.findViewById<View>(R.id.btnRestore).setOnClickListener {
            // With no latest device no restore dialog opens, but this dialog closes either way.
            BleManager.latestDevice?.let { RestoreDeviceDefaultDialog(it, fragmentActivity).show() }
            dismiss()
        }
    }

    override fun createPresenter(): GimbalSettingsContract.Presenter = GimbalSettingsPresenter(this)

    private fun save() {
        // Reverse flags are sent as 1 or 0; updateParams treats only 1 as checked.
        val courseReverse = if (cbCourseReverse.isChecked) 1 else 0
        val pitchReverse = if (cbPitchReverse.isChecked) 1 else 0
        // The visible view decides the branch, and init made it match scene support.
        if (rgScene.visibility == View.VISIBLE) {
            // When no button is checked, indexOf gives -1, which is coerced to mode 0.
            val mode = sceneIds.indexOf(rgScene.checkedRadioButtonId).coerceAtLeast(0)
            presenter.set(ShootingScene(mode).apply {
                // Without a prior read, the new scene keeps ShootingScene's own dead area and
                // speed.
                scene?.let {
                    deadArea = it.deadArea
                    speed = it.speed
                }
            }, courseReverse, pitchReverse)
        } else {
            presenter.set(FollowSetting(sbCourseDead.progress, sbCourseSpeed.progress, sbPitchDead.progress, sbPitchSpeed.progress),
                courseReverse, pitchReverse)
        }
    }

    override fun updateParams(params: ShootingScene) {
        scene = params
        view.findViewById<RadioButton>(R.id.rbSceneCustom).visibility = if (params.isSupportCustomMode) View.VISIBLE else View.GONE
        // A mode past the four buttons leaves the current check as it is.
        sceneIds.getOrNull(params.mode)?.let { rgScene.check(it) }
    }

    override fun updateParams(followSetting: FollowSetting) {
        sbCourseDead.progress = followSetting.courseDead
        sbCourseSpeed.progress = followSetting.courseSpeed
        sbPitchDead.progress = followSetting.pitchDead
        sbPitchSpeed.progress = followSetting.pitchSpeed
    }

    override fun updateParams(courseReverse: Int, pitchReverse: Int) {
        cbCourseReverse.isChecked = courseReverse == 1
        cbPitchReverse.isChecked = pitchReverse == 1
    }

    override fun onGetSuccess() {
    }

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(R.string.read_fail)
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(R.string.save_success)
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(R.string.save_fail)
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
