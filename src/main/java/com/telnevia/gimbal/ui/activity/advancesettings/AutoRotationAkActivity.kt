/*
 * Edits auto rotation with free durations. The presenter is built on BleManager's latest device,
 * which must exist when the screen is created. It loads values through udpateParams, which fills
 * the duration texts and the photo fields and reveals Save. Save passes the four texts exactly as
 * shown to the presenter, which answers through the prompt methods. A running rotation's progress
 * comes through updateState, and the presenter toggles the visibility of its views.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.advancesettings.AutoRotationAkContract
import com.telnevia.gimbal.model.autorotation.AutoRotationAkModel
import com.telnevia.gimbal.model.entity.AutoRotation
import com.telnevia.gimbal.presenter.advancesettings.AutoRotationAkPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.dialog.SelectDurationDialog
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.data.TimelapsePhotographyVariable

/**
 * Auto rotation with free durations: course and pitch rotation times picked on wheels, photo interval
 * and photo stop time typed in seconds, and the progress of a running rotation.
 */
class AutoRotationAkActivity : TitleBarInitMvpActivity<AutoRotationAkContract.View, AutoRotationAkContract.Presenter>(),
    AutoRotationAkContract.View {
    private var loadDialog: LoadDialog? = null
    /**
     * These lookups must first run after setContentView, because lazy keeps whatever the first
     * findViewById returns.
     */
    private val tvCourse by lazy { findViewById<TextView>(R.id.tvCourse) }
    private val tvPitch by lazy { findViewById<TextView>(R.id.tvPitch) }
    private val etPhotoInterval by lazy { findViewById<EditText>(R.id.etPhotoInterval) }
    private val etPhotoExp by lazy { findViewById<EditText>(R.id.etPhotoExp) }

    /**
     * The `!!` throws NullPointerException when no device has been connected.
     */
    override fun createPresenter(): AutoRotationAkContract.Presenter =
        AutoRotationAkPresenter(this, AutoRotationAkModel(BleManager.latestDevice!!))

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_advance_auto_rotation_ak)
        loadDialog = LoadDialog(this)
        findViewById<SimpleTitleBar>(R.id.titleBar).run {
            styleTitleBar(this)
            setTitle(R.string.auto_rotation)
            setEndText(R.string.save)
            setEndTextVisible(false)
            // Course and pitch go as the formatted duration texts, and interval and stop time as
            // typed. Checking them is left to the presenter.
            setEndTextClickListener {
                presenter.save(tvCourse.text.toString(), tvPitch.text.toString(), etPhotoInterval.text.toString(), etPhotoExp.text.toString())
            }
        }
        // Each dialog starts from the row's current text, and its callback is given the TextView
        // to write the pick back into.
        tvCourse.setOnClickListener { SelectDurationDialog(this, tvCourse.text.toString(), DurationSelectCallback(tvCourse)).show() }
        tvPitch.setOnClickListener { SelectDurationDialog(this, tvPitch.text.toString(), DurationSelectCallback(tvPitch)).show() }
    }

    override fun udpateParams(params: AutoRotation) {
        tvCourse.text = AppUtils.formatHms(params.courseAlt)
        tvPitch.text = AppUtils.formatHms(params.pitchAlt)
        etPhotoInterval.setText(params.photoIntervalAlt.toString())
        etPhotoExp.setText(params.photoExpAlt.toString())
        findViewById<SimpleTitleBar>(R.id.titleBar).setEndTextVisible(true)
    }

    override fun updateState(state: TimelapsePhotographyVariable) {
        // This is photos taken over total, for example "12/100".
        findViewById<TextView>(R.id.tvPhotoNum).text = "${state.photosTaken}/${state.photosTotal}"
    }

    override fun setPhotoNumViewsVisibility(visible: Boolean) {
        // The presenter controls when the counter and the state layout appear.
        findViewById<View>(R.id.tvPhotoNum).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setStateLayoutVisibility(visible: Boolean) {
        findViewById<View>(R.id.layoutState).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(R.string.read_fail)
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(R.string.save_fail)
    }

    override fun showSaveSuccessPrompt() {
        ToastUtils.showShort(R.string.save_success)
        finish()
    }

    override fun showInvalidSettingPrompt() {
        ToastUtils.showShort(R.string.invalid_setting)
    }

    /**
     * This rejects a rotation time shorter than the photo interval.
     */
    override fun showMaximumRotationTimeCannotLtPhotoIntervalPrompt() {
        ToastUtils.showShort(R.string.rotation_time_lt_photo_interval)
    }

    /**
     * This rejects a photo stop time longer than the photo interval.
     */
    override fun showPhotoStopTimeCannotGtPhotoIntervalPrompt() {
        ToastUtils.showShort(R.string.photo_stop_time_gt_photo_interval)
    }
}
