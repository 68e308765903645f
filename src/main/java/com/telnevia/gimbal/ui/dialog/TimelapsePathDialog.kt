/*
 * Runs a two-step bottom dialog for a timelapse path: the user first collects gimbal points, then
 * sets a duration and starts the run. Swiping between the two pages is turned off, so the
 * next-step button is the only way to move forward. On page 0 the button checks that points exist.
 * On page 1 it passes the duration to the presenter, which calls back through onDrationSetResult
 * and then onStartResult. Each time the dialog is shown, both pages are reset and the timelapse
 * path is enabled again. Closing the dialog before a run has started disables the path.
 */
package com.telnevia.gimbal.ui.dialog

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.viewpager.BasePagerAdapter
import cn.wandersnail.widget.viewpager.TouchableViewPager

import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BaseMvpDialog
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.TimelapsePathContact
import com.telnevia.gimbal.presenter.TimelapsePathPresenter
import com.telnevia.gimbal.ui.pager.TimelapsePathAddPointPager
import com.telnevia.gimbal.ui.pager.TimelapsePathSetDurationPager

/**
 * <p>Description  : 延时航摄</p>
 */
class TimelapsePathDialog(activity: Activity) : BaseMvpDialog<TimelapsePathContact.View, TimelapsePathContact.Presenter>(activity,
    AppResources.layout.dialog_time_lapse_path), TimelapsePathContact.View, TagProvider {
    private val vp: TouchableViewPager
    private val imgCloseDialog: ImageView
    private val btNextStep: Button
    private val tvDelayTitle: TextView

    private val addPointPager: TimelapsePathAddPointPager
    private val setDurationPager: TimelapsePathSetDurationPager
    /**
     * Set only by a successful start; onDismiss reads it to decide whether to turn the path back
     * off.
     */
    private var hasStarted = false

    init {
        vp = view.findViewById<TouchableViewPager>(AppResources.id.gimbalVpager)
        imgCloseDialog = view.findViewById<ImageView>(AppResources.id.imgGimbalCloseDialog)
        btNextStep = view.findViewById<Button>(AppResources.id.btGimbalNextStep)
        tvDelayTitle = view.findViewById<TextView>(AppResources.id.tvGimbalDelayTitle)

        addPointPager = TimelapsePathAddPointPager(activity, presenter)
        setDurationPager = TimelapsePathSetDurationPager(activity)

        setGravity(Gravity.BOTTOM)
        setSize(UiUtils.getDisplayScreenWidth(), UiUtils.getDisplayScreenWidth())
        setAnimation(AppResources.style.DialogAnimFromBottom)
        setCanceledOnTouchOutside(false)

        // Blocks swiping, so page 1 is reachable only after the point check in the button handler
        // passes.
        vp.setTouchable(false)
        vp.setAdapter(BasePagerAdapter(listOf(addPointPager, setDurationPager)))
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Keeps the title in step with the page: page 0 shows the points title, and any other
            // page shows the duration title.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    tvDelayTitle.setText(context.getString(AppResources.string.set_points))
                } else {
                    tvDelayTitle.setText(context.getString(AppResources.string.set_duration))
                }
            }
        })
        imgCloseDialog.setOnClickListener { view: View? ->
            dismiss()
        }

        btNextStep.setOnClickListener { view: View? ->
            if (vp.currentItem == 0) {
                if (addPointPager.hasPointAdded()) {
                    btNextStep.setText(context.getString(AppResources.string.start))
                    vp.setCurrentItem(1)
                } else {
                    ToastUtils.showShort(AppResources.string.add_at_least_2_points)
                }
            } else if (vp.currentItem == 1) {
                // Does not start the run directly; the presenter reports back through
                // onDrationSetResult, which then calls start.
                presenter.setDuration(setDurationPager.duration)
            }
        }
        updateViews()
    }

    private fun updateViews() {
        // The dialog is made square at the current screen width. The size is reapplied here
        // because the width changes on rotation.
        setSize(UiUtils.getDisplayScreenWidth(), UiUtils.getDisplayScreenWidth())
        val builder = SolidDrawableBuilder()
        builder.setNormalColor(Color.parseColor("#181818"))
        // Rounds two of the corners by 18dp only in portrait; in landscape the background keeps
        // square corners.
        if (AppUtils.instance.isPortrait()) {
            builder.round(0F, 0F, UiUtils.dp2pxF(18F), UiUtils.dp2pxF(18F))
        }
        view.setBackground(builder.build())
    }

    override fun createPresenter(): TimelapsePathContact.Presenter {
        return TimelapsePathPresenter(this)
    }

    /**
     * Not called within this dialog; whatever holds the dialog calls it to destroy the presenter.
     */
    fun destroy(){
        presenter.destroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Restyles only while visible; onShow does not call updateViews, so a rotation while
        // hidden keeps the old size.
        if (isShowing) {
            updateViews()
        }
    }

    /**
     * Second step of the start sequence: a successful duration set immediately triggers
     * presenter.start.
     */
    override fun onDrationSetResult(success: Boolean) {
        if (success) {
            presenter.start()
        } else {
            ToastUtils.showShort(AppResources.string.duration_set_failed)
        }
    }

    override fun onTimelapsePathEnableFail() {
        ToastUtils.showShort(AppResources.string.auto_rotation_enable_failed)
    }

    override fun onStartResult(success: Boolean) {
        if (success) {
            // Set before dismiss, so that onDismiss, which runs during dismiss, sees it and leaves
            // the path enabled.
            hasStarted = true
            dismiss()
        } else {
            ToastUtils.showShort(AppResources.string.start_failed)
        }
    }

    override fun onCurrentAngle(result: IntArray?) {
        if (result != null) {
            Logger.e(logTag(), "result[0] = ${result[0]}, result[1] = ${result[1]} ")
            // Angles arrive in hundredths of a degree: result [1234, -500] is shown as 12.34° for
            // the course axis and -5.0° for the pitch axis.
            val points: String = context.getString(AppResources.string.course_axis) + "：" + result[0] / 100f + "°" +
                    " , " + context.getString(AppResources.string.pitch_axis) + "：" + result[1] / 100f + "°"
            addPointPager.addPoint(points)
        }
    }

    override fun onTimelapseStart() {
    }

    override fun onTimelapseStop() {
        // Restores the "start" label on the duration page so the user can run it again.
        if (vp.currentItem == 1) {
            btNextStep.setText(AppResources.string.start)
        }
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }

    override fun onDisconnected() {
        dismiss()
    }

    override fun onDismiss() {
        super.onDismiss()
        // A dialog closed by the close icon, a disconnect or any other path before a successful
        // start turns the path off.
        if (!hasStarted) {
            presenter.setTimelapsePathEnabled(false)
        }
    }

    override fun onShow() {
        super.onShow()
        hasStarted = false
        // The pages are cleared before returning to page 0, so a reopened dialog never shows
        // points from an earlier session.
        setDurationPager.reset()
        addPointPager.clearPoints()
        btNextStep.setText(AppResources.string.next_step)
        vp.setCurrentItem(0)
        // A path that is already running is disabled first, so the enable call below starts from a
        // fresh state.
        if (presenter.isRunning()) {
            presenter.setTimelapsePathEnabled(false)
        }
        presenter.setTimelapsePathEnabled(true)
    }

    fun isRunning(): Boolean {
        return presenter.isRunning()
    }

    /**
     * Uses TagProvider's default implementation, named explicitly through super<TagProvider>.
     */
    override fun logTag(): String {
        return super<TagProvider>.logTag()
    }
}
