/*
 * Edits the legacy auto-rotation settings. matchDeviceRotation decides the rows: pitch is hidden
 * for ROTATION_WG, and the photo interval is shown only for ROTATION_A. Each row's click listener
 * offers its options through showOptionDialog. The presenter then applies the choice and calls
 * onDataSetChange, which refreshes the texts and reveals Save. Save hands everything to the
 * presenter. On success a toast is shown and the screen finishes, while failures only toast.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import cn.wandersnail.commons.base.entity.CheckableItem
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.ui.dialog.SingleChoiceDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.advancesettings.AutoRotationContract
import com.telnevia.gimbal.model.autorotation.AutoRotationModel
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.presenter.advancesettings.AutoRotationPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity

/**
 * Auto rotation: course speed, and as the model has them pitch speed and photo interval, each picked
 * from the presenter's lists and saved together.
 */
class AutoRotationActivity : TitleBarInitMvpActivity<AutoRotationContract.View, AutoRotationContract.Presenter>(),
    AutoRotationContract.View {
    /**
     * This is nullable and used with ?., so loading calls made before onCreate assigns it are
     * ignored.
     */
    private var loadDialog: LoadDialog? = null

    override fun createPresenter(): AutoRotationContract.Presenter = AutoRotationPresenter(this, AutoRotationModel())

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_advance_auto_rotation)
        loadDialog = LoadDialog(this)
        findViewById<SimpleTitleBar>(R.id.titleBar).run {
            styleTitleBar(this)
            setTitle(R.string.auto_rotation)
            setEndText(R.string.save)
            // Save stays hidden until the first onDataSetChange, so nothing can be saved before
            // values are shown.
            setEndTextVisible(false)
            setEndTextClickListener { presenter.save() }
        }
        val rotation = presenter.matchDeviceRotation()
        findViewById<View>(R.id.layoutPitch).visibility = if (rotation == AutoRotationContract.ROTATION_WG) View.GONE else View.VISIBLE
        findViewById<View>(R.id.layoutPhotoInterval).visibility = if (rotation == AutoRotationContract.ROTATION_A) View.VISIBLE else View.GONE
        findViewById<View>(R.id.layoutCourse).setOnClickListener(HeadingSpeedClickListener(this))
        findViewById<View>(R.id.layoutPitch).setOnClickListener(PitchSpeedClickListener(this))
        findViewById<View>(R.id.layoutPhotoInterval).setOnClickListener(PhotoIntervalClickListener(this))
    }

    /** Lists the options with the current one checked, and hands the picked position on. */
    fun showOptionDialog(list: ArrayList<CheckableItem<IntText>>, onSelected: (Int) -> Unit) {
        val dialog = SingleChoiceDialog(this, list)
        // Any tap closes the dialog and applies the choice at once. There is no separate confirm
        // step.
        dialog.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            onSelected(position)
        })
        dialog.show()
    }

    override fun onDataSetChange() {
        findViewById<TextView>(R.id.tvCourse).text = presenter.getCourseText()
        findViewById<TextView>(R.id.tvPitch).text = presenter.getPitchText()
        // The row's visibility, set once in onCreate, decides whether the presenter's photo
        // interval text is read at all.
        if (findViewById<View>(R.id.layoutPhotoInterval).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tvPhotoInterval).text = presenter.getPhotoInterval()
        }
        findViewById<SimpleTitleBar>(R.id.titleBar).setEndTextVisible(true)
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
        // A successful save ends the screen. A failed read or save leaves it open.
        finish()
    }
}
