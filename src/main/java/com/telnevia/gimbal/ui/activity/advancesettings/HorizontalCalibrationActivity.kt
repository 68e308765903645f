/*
 * Lets the user nudge the gimbal's level calibration in steps picked from a list, and sends every
 * new value to the device at once. The angle is an integer in hundredths of a degree and starts at
 * 0 on each open. Both arrow buttons call adjustAngle, which reads the step from the adapter's
 * selected row, bounds the result and sends it as SetRequest(52, angle) through GimbalModule's
 * request builder.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.basic.mvp.IView
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.AppResources.GimbalResIds
import com.telnevia.gimbal.AppResources.Id
import com.telnevia.gimbal.AppResources.Layout
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter
import com.telnevia.lib.gimbal.request.SetRequest

/**
 * 水平校准页面
 *
 */
class HorizontalCalibrationActivity: TitleBarInitMvpActivity<IView, BasePresenter<IView, IModel>>(),IView {
    /**
     * Offset in hundredths of a degree, so 150 means 1.50°. It is built only from button presses
     * and is never read from the device.
     */
    private var angle = 0

    /**
     * Step choices; each IntText value is the step size in hundredths of a degree.
     */
    private val steps = ArrayList<IntText>()
    private var adapter: SingleChoiceListAdapter? = null

    override fun showLoading() {

    }

    override fun hideLoading() {

    }

    override fun createPresenter(): BasePresenter<IView, IModel> {
        // The presenter has no model, because this screen sends its requests directly.
        return object : BasePresenter<IView, IModel>(this, null) {}
    }


    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    /**
     * 调整角度
     *
     * @param isIncrement 是否增加
     */
    private fun adjustAngle(isIncrement: Boolean) {
        val value = if (isIncrement) 1 else -1
        // Example: with the 1° row selected (value 100) and angle 950, an increment gives 1050,
        // which takes the else branch.
        angle += steps[adapter!!.selectedPosition].value * value
        Logger.d("HorizontalCalibrationActivity", "调整角度：$angle")
        // The allowed range ±1000 is ±10.00°. A step past it clamps to the bound in the step's
        // direction and sends the bound.
        if (angle <= 1000 && angle >= -1000) {
            val builder = GimbalModule.getInstance().getRequesterProvider().generalRequestBuilder
            builder.addRequest(SetRequest(52, angle))
            builder.setNoResponseCmdSendTimes(2)
            builder.buildAndExecSet()
        } else {
            // value is +1 or -1, so angle becomes exactly 1000 or -1000. From 1050 this gives
            // 1000, which displays as 10.0°.
            angle = 1000 * value
            ToastUtils.showShort(GimbalResIds.exceeding_adjustable_range)
            val builder = GimbalModule.getInstance().getRequesterProvider().generalRequestBuilder
            builder.addRequest(SetRequest(52, angle))
            builder.setNoResponseCmdSendTimes(2)
            builder.buildAndExecSet()
        }
        // Dividing by 100.0 gives degrees, so -25 shows as -0.25°.
        findViewById<TextView>(Id.tvCurrent).text = "${angle / 100.0}°"
    }

    private fun setupRecycler() {
        steps.add(IntText("0.01°", 1))
        steps.add(IntText("0.1°", 10))
        steps.add(IntText("1°", 100))
        adapter = SingleChoiceListAdapter(steps)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(Id.rvHorizontal).layoutManager = layoutManager
        findViewById<RecyclerView>(Id.rvHorizontal).adapter = adapter
        // Index 2 is the 1° step (value 100), which stays the default until another row is tapped.
        adapter!!.selectedPosition = 2
        adapter!!.setOnItemClickListener { _: BaseQuickAdapter<*, *>?, _: View?, position: Int ->
            adapter!!.selectedPosition = position
        }
    }

    private fun initTitleBar() {
        findViewById<SimpleTitleBar>(Id.titleBar).run {
            styleTitleBar(findViewById(Id.titleBar))
            setEndText(GimbalResIds.save)
            setTitle(GimbalResIds.level_calibration)
            setEndTextVisible(false)
        }
        // adjustAngle uses adapter!!. These listeners are set before setupRecycler runs, but they
        // can only fire after onCreate returns, and by then the adapter exists.
        findViewById<ImageView>(Id.ivLeft).setOnClickListener { adjustAngle(false) }
        findViewById<ImageView>(Id.ivRight).setOnClickListener { adjustAngle(true) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layout.ac_advance_horizontal)
        initTitleBar()
        setupRecycler()
    }
}
