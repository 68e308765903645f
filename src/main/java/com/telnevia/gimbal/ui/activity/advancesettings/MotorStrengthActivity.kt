/*
 * Shows and edits the gimbal's motor strength through a presenter that supplies per-axis ranges,
 * support checks and the read and write calls. onCreate builds the views, picks the supported
 * panel, copies the ranges into the seek bar maxima and only then asks the presenter to load
 * values. The presenter answers through one of the two updateParams overloads, which also reveal
 * the save action in the title bar. Loading, the radio callbacks and save all share mMode,
 * mGearIndex, mCurRecord and mCustomMotorPowerArray. Strengths and seek bar progress are converted
 * both ways by toProgress and toMotorValue, using the same per-axis range slots.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.core.util.putAll
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.telnevia.basic.model.entity.TextValue
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.advancesettings.MotorStrengthContract
import com.telnevia.gimbal.presenter.advancesettings.MotorStrengthPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.adapter.MotorStrengthAdapter
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.MotorStrength

/**
 * 电机强度
 */
class MotorStrengthActivity : TitleBarInitMvpActivity<MotorStrengthContract.View, MotorStrengthContract.Presenter>(),
    MotorStrengthContract.View, View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    //档位、自适应和自定义
    private var mMode = -1
    //自定义记录的序号
    private var mCurRecord = -1
    //当前选中的档位
    private var mGearIndex = -1

    /**
     * Created in setupViews; before that, showLoading and hideLoading do nothing because of the
     * safe calls.
     */
    private var mLoadDialog: LoadDialog? = null
    //获取参数的有效范围
    var range: IntArray? = null
    //档位的列表适配器
    private var mGearAdapter: MotorStrengthAdapter? = null
    //显示在列表上的档位信息
    private var mGearItems = arrayListOf<TextValue>()

    //各个自定义记录的电机强度
    private val mCustomMotorPowerArray = SparseArray<CustomMotorStrength>()

    /**
     * The mode codes are compared with mMode and supportedMode. The record codes 0 to 2 are offset
     * by 50 to form both the SparseArray keys read in selectRecord and the first argument sent by
     * save, so RECORD_TWO becomes 51.
     */
    companion object {
        private const val MODE_GEAR = 0
        private const val MODE_ADAPTIVE = 1
        private const val MODE_CUSTOM = 2

        private const val RECORD_ONE = 0
        private const val RECORD_TWO = 1
        private const val RECORD_THREE = 2
    }

    override fun showLoading() {
        mLoadDialog?.show()
    }

    override fun hideLoading() {
        mLoadDialog?.dismiss()
    }

    override fun showGetFailedPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.read_fail)
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.save_fail)
    }

    /**
     * Unlike showSetSuccessPrompt, which closes the screen at once, this keeps the screen open
     * until the dialog's OK button is pressed.
     */
    override fun showSetAdaptiveSuccessPrompt() {
        DefaultAlertDialog(this).setMessage(AppResources.GimbalResIds.after_reboot_gimbal_active)
            .setPositiveButton(android.R.string.ok){
                finish()
            }.show()
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(AppResources.GimbalResIds.save_success)
        finish()
    }

    /**
     * Non-custom result: fills sb_heading, sb_pitch and sb_roll, which needs range to have been
     * set by updateSeekBarRanges. The save text is revealed only here and in the other overload.
     */
    override fun updateParams(strength: MotorStrength) {
        updateSeekBars(strength)
        //能够获取到参数说明获取参数成功，可以设置了
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextVisible(true)
    }

    /**
     * Custom result: the array carries the active selection under key -1 and per-record strengths
     * under 50 + record.
     */
    override fun updateParams(strengthArr: SparseArray<CustomMotorStrength>) {
        loadCustomStrengths(strengthArr)
        //能够获取到参数说明获取参数成功，可以设置了
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextVisible(true)
    }

    /**
     * Expects an entry under key -1. Its index picks the mode: 0 is adaptive, 1 to 49 is a gear,
     * and anything else is a custom record at index - 50. For example, 3 selects list position 2,
     * and 52 selects record 2.
     */
    private fun loadCustomStrengths(strengthArr: SparseArray<CustomMotorStrength>) {
        val motorPowerTable100 = strengthArr.get(-1)
        // Cleared first so that records missing from this read do not keep values from an earlier
        // one; the copy must finish before selectRecord reads from it.
        mCustomMotorPowerArray.clear()
        mCustomMotorPowerArray.putAll(strengthArr)

        // Values below 0 also land in the custom branch and give a negative record number, which
        // selectRecord leaves unmarked.
        if (!(motorPowerTable100.index in 1..49)) {
            if (motorPowerTable100.index == 0) {
                mMode = MODE_ADAPTIVE
            } else {
                mMode = MODE_CUSTOM
                // For example, 51 gives record 1, whose bars selectRecord then fills from key 51.
                mCurRecord = motorPowerTable100.index - 50
                selectRecord(mCurRecord)
            }
        } else {
            mMode = MODE_GEAR
            selectGear(motorPowerTable100.index - 1)
        }
        // Runs after mGearIndex or mCurRecord is set, so if checking a mode button calls back into
        // onCheckedChanged, its -1 defaults do not replace the loaded choice.
        showMode(mMode)
    }

    /**
     * A null record, such as a key the device never sent, resets all three custom bars to progress
     * 0.
     */
    private fun updateCustomSeekBars(power: CustomMotorStrength?) {
        Logger.d("GEAR","updateCustomMotorSeekBar-->power:${power?.course}, ${power?.pitch}, ${power?.roll}")
        if (power != null) {
            //以最小值作为起始
            val seekBar1 = toProgress(power.course, range!![2], range!![3])
            val seekBar2 = toProgress(power.pitch, range!![0], range!![1])
            val seekBar3 = toProgress(power.roll, range!![4], range!![5])
            findViewById<SeekBar>(AppResources.Id.sb_custom_heading)?.progress = seekBar1
            findViewById<SeekBar>(AppResources.Id.sb_custom_pitch)?.progress = seekBar2
            findViewById<SeekBar>(AppResources.Id.sb_custom_roll)?.progress = seekBar3
        } else {
            findViewById<SeekBar>(AppResources.Id.sb_custom_heading)?.progress = 0
            findViewById<SeekBar>(AppResources.Id.sb_custom_pitch)?.progress = 0
            findViewById<SeekBar>(AppResources.Id.sb_custom_roll)?.progress = 0
        }
    }

    /**
     * 更新动态调节档位电机电量的进度到界面
     */
    private fun updateSeekBars(strength: MotorStrength) {
        // Same slot mapping as updateCustomSeekBars, but it writes the non-custom bars and has no
        // null case.
        Logger.d("GEAR","MotorStrength--course:${strength.course}, pitch:${strength.pitch}, roll:${strength.roll}")
        //以最小值作为起始
        val seekBar1 = toProgress(strength.course, range!![2], range!![3])
        val seekBar2 = toProgress(strength.pitch, range!![0], range!![1])
        val seekBar3 = toProgress(strength.roll, range!![4], range!![5])
        Logger.d("GEAR","updateParam--course:${seekBar1}, pitch:${seekBar2}, roll:${seekBar3}")
        findViewById<SeekBar>(AppResources.Id.sb_heading)?.progress = seekBar1
        findViewById<SeekBar>(AppResources.Id.sb_pitch)?.progress = seekBar2
        findViewById<SeekBar>(AppResources.Id.sb_roll)?.progress = seekBar3
    }

    /**
     * 根据强度范围将电机强度换算为seekBar的进度
     */
    private fun toProgress(power: Int, minPower: Int, maxPower: Int): Int {
        // An empty or inverted range maps every strength to 0.
        if (maxPower <= minPower) return 0
        var progress = power
        // With a minimum of 0, the strength is used as the progress unchanged; for example, 0..100
        // with 40 gives 40.
        if (minPower == 0) {
            //最小值为0时进度与强度相同
        } else if ((minPower < 0 && maxPower > 0)) {
            // For a range of -50..50: -50 gives 0, -20 gives 20, 0 gives 50 and 30 gives 80, so
            // toMotorValue can tell the branches apart again.
            if (progress == minPower) {
                progress = 0
            } else if (progress < 0) {
                progress = Math.abs(progress)
            } else if (progress > 0) {
                progress += maxPower
            } else {
                progress = (maxPower - minPower)/2
            }
        } else if (minPower > 0 && maxPower > 0) {
            // Shifts to start at 0; for example, 10..60 with 25 gives 15.
            progress -= minPower
        } else if (minPower < 0 && maxPower < 0) {
            // For example, -60..-10 with -30 gives 30.
            progress -= minPower
        } else {
            // Reached only when minPower is below 0 and maxPower is 0, because every other sign
            // mix is handled above or returned early; -30..0 with -10 gives 10.
            progress = maxPower - progress
        }
        Logger.d("GEAR","getMProgress-->${progress}")
        return progress
    }

    /**
     * 根据强度范围将seekBar的进度换算为电机强度
     */
    private fun toMotorValue(progress: Int, minPower: Int, maxPower: Int): Int {
        // Reverses toProgress per branch, so a value read from a bar goes back to the device scale
        // before it is sent.
        if (maxPower <= minPower) return 0
        var power = progress
        if (minPower == 0 && maxPower > minPower) {
            //最小值为0时强度与进度相同
        } else if (minPower < 0 && maxPower > 0) {
            // For -50..50: progress 0 gives -50, 20 gives -20, 50 gives 0 and 80 gives 30, undoing
            // the toProgress examples.
            if (power == 0) {
                power = minPower
            } else if (power < maxPower) {
                power = -power
            } else {
                power -= maxPower
            }
        } else if (minPower > 0 && maxPower > 0) {
            // For example, 10..60 with progress 15 gives 25.
            power += minPower
        } else if (minPower < 0 && maxPower < 0) {
            // For example, -60..-10 with progress 30 gives -30.
            power += minPower
        } else {
            // For example, -30..0 with progress 10 gives -10.
            power = maxPower - power
        }
        Logger.d("GEAR","setMProgress-->${power}")
        return power
    }

    private fun selectRecord(index: Int) {
        mCurRecord = index
        // Every record button is cleared first so that only the chosen one keeps its check and
        // end-side marker; an index outside 0 to 2 leaves none marked.
        findViewById<RadioButton>(AppResources.Id.rb_record_one)?.isChecked = false
        findViewById<RadioButton>(AppResources.Id.rb_record_two)?.isChecked = false
        findViewById<RadioButton>(AppResources.Id.rb_record_three)?.isChecked = false
        findViewById<RadioButton>(AppResources.Id.rb_record_one)?.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        findViewById<RadioButton>(AppResources.Id.rb_record_two)?.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        findViewById<RadioButton>(AppResources.Id.rb_record_three)?.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        when (index) {
            RECORD_ONE -> {
                findViewById<RadioButton>(AppResources.Id.rb_record_one)?.isChecked = true
                findViewById<RadioButton>(AppResources.Id.rb_record_one)?.setCompoundDrawablesWithIntrinsicBounds(null,null, getDrawable(AppResources.ProductType.g_sure),null)
            }
            RECORD_TWO -> {
                findViewById<RadioButton>(AppResources.Id.rb_record_two)?.isChecked = true
                findViewById<RadioButton>(AppResources.Id.rb_record_two)?.setCompoundDrawablesWithIntrinsicBounds(null,null, getDrawable(AppResources.ProductType.g_sure),null)
            }
            RECORD_THREE -> {
                findViewById<RadioButton>(AppResources.Id.rb_record_three)?.isChecked = true
                findViewById<RadioButton>(AppResources.Id.rb_record_three)?.setCompoundDrawablesWithIntrinsicBounds(null,null, getDrawable(AppResources.ProductType.g_sure),null)
            }
        }
        // Loads that record's bars from key 50 + index, so the records must already be stored in
        // mCustomMotorPowerArray.
        val record = 50 + mCurRecord
        updateCustomSeekBars(mCustomMotorPowerArray[record])
    }

    /**
     * Unchecks and hides all three panels before showing one; an unknown mode such as -1 leaves
     * every panel hidden.
     */
    private fun showMode(mode: Int) {
        mMode = mode
        findViewById<RadioButton>(AppResources.Id.rb_mode_gear)?.isChecked = false
        findViewById<RadioButton>(AppResources.Id.rb_mode_adaptive)?.isChecked = false
        findViewById<RadioButton>(AppResources.Id.rb_mode_custom)?.isChecked = false
        findViewById<LinearLayout>(AppResources.Id.ll_custom_gear)?.visibility = View.GONE
        findViewById<LinearLayout>(AppResources.Id.ll_custom_adaptive)?.visibility = View.GONE
        findViewById<LinearLayout>(AppResources.Id.ll_motor_custom)?.visibility = View.GONE

        when (mode) {
            MODE_GEAR -> {
                findViewById<RadioButton>(AppResources.Id.rb_mode_gear)?.isChecked = true
                findViewById<LinearLayout>(AppResources.Id.ll_custom_gear)?.visibility = View.VISIBLE
            }
            MODE_ADAPTIVE -> {
                findViewById<RadioButton>(AppResources.Id.rb_mode_adaptive)?.isChecked = true
                findViewById<LinearLayout>(AppResources.Id.ll_custom_adaptive)?.visibility = View.VISIBLE
            }
            MODE_CUSTOM -> {
                findViewById<RadioButton>(AppResources.Id.rb_mode_custom)?.isChecked = true
                findViewById<LinearLayout>(AppResources.Id.ll_motor_custom)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * index is the 0-based list position; save sends index + 1 as the gear number.
     */
    private fun selectGear(index: Int) {
        mGearIndex = index
        mGearAdapter?.selectPosition(index)
    }

    /**
     * Both radio groups report here, so the mode and record ids share one when.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(checkedId) {
            AppResources.Id.rb_mode_gear -> {
                showMode(MODE_GEAR)
                // The first switch to gear mode with nothing loaded selects the first gear, so
                // save has a gear number to send.
                if (mGearIndex == -1) {
                    mGearIndex = 0
                    selectGear(mGearIndex)
                }
            }
            AppResources.Id.rb_mode_adaptive -> showMode(MODE_ADAPTIVE)
            AppResources.Id.rb_mode_custom -> {
                showMode(MODE_CUSTOM)
                //默认选中第一个
                if (mCurRecord == -1) {
                    // Likewise picks record one when no record has been loaded or chosen.
                    mCurRecord = 0
                    selectRecord(mCurRecord)
                }
            }
            AppResources.Id.rb_record_one -> selectRecord(0)
            AppResources.Id.rb_record_two -> selectRecord(1)
            AppResources.Id.rb_record_three -> selectRecord(2)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            //自适应模式的设置
            AppResources.Id.bt_motor_adaptive -> {
                // Sent at once, apart from save; the outcome comes back through the view callbacks
                // such as showSetAdaptiveSuccessPrompt.
                presenter.setToAutoAdaption()
            }
        }
    }

    override fun createPresenter(): MotorStrengthContract.Presenter {
        return MotorStrengthPresenter(this)
    }

    /**
     * Empty override without a super call, so this screen applies no status bar configuration.
     */
    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.Layout.ac_advance_motor)
        // The layout must be set before init, because init looks up every view by id.
        init()
    }

    /**
     * Android calls this only when the activity handles the change itself; otherwise the activity
     * is recreated and onCreate runs again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Logger.d("JoystickSettingsActivity", "orientation:${newConfig.orientation}")
        val linearLayoutFour = findViewById<RadioGroup>(AppResources.Id.rg_motor_custom)
        val params = linearLayoutFour.layoutParams as LinearLayout.LayoutParams

        val linearLayoutthree = findViewById<LinearLayout>(AppResources.Id.ll_custom_pitch)
        val params3 = linearLayoutthree.layoutParams as LinearLayout.LayoutParams

        val linearLayoutSix = findViewById<LinearLayout>(AppResources.Id.ll_custom_heading)
        val params6 = linearLayoutSix.layoutParams as LinearLayout.LayoutParams

        val linearLayoutNine = findViewById<LinearLayout>(AppResources.Id.ll_custom_roll)
        val params9 = linearLayoutNine.layoutParams as LinearLayout.LayoutParams

        val linearLayoutSeven = findViewById<LinearLayout>(AppResources.Id.ll_adaptive_heading)
        val params7 = linearLayoutSeven.layoutParams as LinearLayout.LayoutParams

        val linearLayoutOne = findViewById<LinearLayout>(AppResources.Id.ll_adaptive_pitch)
        val params1 = linearLayoutOne.layoutParams as LinearLayout.LayoutParams

        val linearLayoutFive = findViewById<LinearLayout>(AppResources.Id.ll_adaptive_roll)
        val params5 = linearLayoutFive.layoutParams as LinearLayout.LayoutParams
        // For a screen width of 1920, landscape gives the record group a width of 960 and a left
        // margin of 640, and each axis row a width of 960 and a left margin of 960. Portrait makes
        // them full width with no margin.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                params.width = LinearLayout.LayoutParams.MATCH_PARENT
                params3.width = LinearLayout.LayoutParams.MATCH_PARENT
                params6.width = LinearLayout.LayoutParams.MATCH_PARENT
                params9.width = LinearLayout.LayoutParams.MATCH_PARENT
                params7.width = LinearLayout.LayoutParams.MATCH_PARENT
                params1.width = LinearLayout.LayoutParams.MATCH_PARENT
                params5.width = LinearLayout.LayoutParams.MATCH_PARENT

                params.leftMargin = 0
                params3.leftMargin = 0
                params6.leftMargin = 0
                params9.leftMargin = 0
                params7.leftMargin = 0
                params1.leftMargin = 0
                params5.leftMargin = 0

            }

            else -> {
                params.width = UiUtils.getDisplayScreenWidth() / 2
                params3.width = UiUtils.getDisplayScreenWidth() / 2
                params6.width = UiUtils.getDisplayScreenWidth() / 2
                params9.width = UiUtils.getDisplayScreenWidth() / 2
                params7.width = UiUtils.getDisplayScreenWidth() / 2
                params1.width = UiUtils.getDisplayScreenWidth() / 2
                params5.width = UiUtils.getDisplayScreenWidth() / 2

                params.leftMargin = UiUtils.getDisplayScreenWidth() / 3
                params3.leftMargin = UiUtils.getDisplayScreenWidth() / 2
                params6.leftMargin = UiUtils.getDisplayScreenWidth() / 2
                params9.leftMargin = UiUtils.getDisplayScreenWidth() / 2
                params7.leftMargin = UiUtils.getDisplayScreenWidth() / 2
                params1.leftMargin = UiUtils.getDisplayScreenWidth() / 2
                params5.leftMargin = UiUtils.getDisplayScreenWidth() / 2
            }
        }

        // Assigning layoutParams again makes each view lay out with the changed sizes.
        linearLayoutFour.layoutParams = params
        linearLayoutthree.layoutParams = params3
        linearLayoutSix.layoutParams = params6
        linearLayoutNine.layoutParams = params9
        linearLayoutSeven.layoutParams = params7
        linearLayoutOne.layoutParams = params1
        linearLayoutFive.layoutParams = params5
    }

    /**
     * 初始化view和一些对象
     */
    private fun init() {
        // setupViews comes first because it sets supportedMode and the title bar. initGearList
        // then sets range, which updateParams reads through range!!, so both must run before
        // presenter.get() can answer.
        setupViews()
        initGearList()
        //依赖于界面控件的初始化
        presenter.get()
    }

    /**
     * 初始化列表界面
     */
    private fun initGearList() {
        createGearItems()
        //创建并设置Adapter
        mGearAdapter = MotorStrengthAdapter(mGearItems)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // !! makes a missing list view fail here at startup instead of later.
        findViewById<RecyclerView>(AppResources.Id.rv_motor_gear)!!.layoutManager = mLayoutManager
        findViewById<RecyclerView>(AppResources.Id.rv_motor_gear)!!.adapter = mGearAdapter
        mGearAdapter?.setOnItemClickListener(
            OnItemClickListener { _, _, position -> selectGear(position) })

        // Reads range before presenter.get() is called, so the load callbacks can convert values.
        updateSeekBarRanges()
    }

    /**
     * 创建档位的数据
     */
    private fun createGearItems() {
        // A fresh list is built before the adapter is created from it, giving labels "1" plus unit
        // through "6" plus unit for positions 0 to 5.
        mGearItems = arrayListOf<TextValue>()
        //1-6档
        for (i in 1 .. 6) {
            val textValue = TextValue(i.toString() + getString(AppResources.GimbalResIds.motor_gear_unit))
            mGearItems.add(textValue)
        }
    }

    /**
     * 初始化界面相关
     */
    private fun setupViews() {
        mLoadDialog = LoadDialog(this)
        styleTitleBar(findViewById<SimpleTitleBar>(AppResources.Id.titleBar))
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndText(AppResources.GimbalResIds.save)
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setTitle(AppResources.GimbalResIds.motor_power)
        // Hidden until an updateParams overload confirms that values were read.
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextVisible(false)
        findViewById<SimpleTitleBar>(AppResources.Id.titleBar).setEndTextClickListener { save() }
        findViewById<Button>(AppResources.Id.bt_motor_adaptive)?.setOnClickListener(this)
        // The mode group and the record group both use onCheckedChanged.
        findViewById<RadioGroup>(AppResources.Id.rg_motor_custom)?.setOnCheckedChangeListener(this)

        findViewById<RadioGroup>(AppResources.Id.rg_custom_record)?.setOnCheckedChangeListener(this)
        val radioGroup = findViewById<RadioGroup>(AppResources.Id.rg_custom_record)
        val recordPrex = getString(AppResources.GimbalResIds.record)
        // Labels are numbered from 1, while RECORD_ONE = 0.
        for (index in 0 until radioGroup.childCount) {
            (radioGroup.getChildAt(index) as? RadioButton)?.text = "$recordPrex ${index + 1}"
        }
        // Must run after the presenter exists, because it asks the presenter what is supported.
        setupItemVisibility()
    }

    /**
     * 保存当前设置的电机强度
     */
    private fun save() {
        // 2 is the MODE_CUSTOM code. Devices without custom support save the three non-custom
        // bars; otherwise the first argument encodes the mode in the scheme loadCustomStrengths
        // decodes. With mMode still -1, no branch matches and nothing is sent.
        if (supportedMode != 2) {
            val course = findViewById<SeekBar>(AppResources.Id.sb_heading).progress
            val motorValue1 = toMotorValue(course, range!![2], range!![3])
            val pitch = findViewById<SeekBar>(AppResources.Id.sb_pitch).progress
            val motorValue2 = toMotorValue(pitch, range!![0], range!![1])
            val roll = findViewById<SeekBar>(AppResources.Id.sb_roll).progress
            val motorValue3 = toMotorValue(roll, range!![4], range!![5])
            Logger.d("GEAR","save---course:${motorValue1}, pitch:$motorValue2, roll:${motorValue3}")
            presenter.set(motorValue1, motorValue2, motorValue3)
        } else {
            when(mMode) {
                MODE_GEAR -> {
                    // List position 2 is sent as gear 3, inside the 1..49 gear band.
                    presenter.set((mGearIndex + 1), 0, 0, 0)
                }
                MODE_ADAPTIVE -> {
                    // 0 is the adaptive code; the three strengths are sent as 0.
                    presenter.set(0, 0, 0, 0)
                }
                MODE_CUSTOM -> {
                    val motorValue1 = toMotorValue(findViewById<SeekBar>(AppResources.Id.sb_custom_heading).progress,range!![2], range!![3])
                    val motorValue2 = toMotorValue(findViewById<SeekBar>(AppResources.Id.sb_custom_pitch).progress,range!![0], range!![1])
                    val motorValue3 = toMotorValue(findViewById<SeekBar>(AppResources.Id.sb_custom_roll).progress,range!![4], range!![5])
                    Logger.d("GEAR","save---course:${findViewById<SeekBar>(AppResources.Id.sb_custom_heading).progress}, pitch:${findViewById<SeekBar>(AppResources.Id.sb_custom_pitch).progress}, roll:${findViewById<SeekBar>(AppResources.Id.sb_custom_roll).progress}")
                    // Falls back to 50, record one, when no record was chosen; RECORD_THREE sends
                    // 52.
                    presenter.set(if (mCurRecord != -1) (50 + mCurRecord) else 50, motorValue1, motorValue2, motorValue3)
                }
            }
        }
    }

    /**
     * Only logs; save reads the bar values back itself instead of tracking them here.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        Logger.d("GEAR","progress : $progress")
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Set once by setupItemVisibility from the presenter's support checks, and -1 until then.
     */
    private var supportedMode = -1
    /**
     * 需要根据本机当前支持调整增稳界面
     */
    private fun setupItemVisibility() {
        //先重置所有布局
        findViewById<LinearLayout>(AppResources.Id.ll_motor_adaptive)?.visibility = View.GONE
        // Both optional panels are hidden first so that only the branch below decides what shows.
        findViewById<LinearLayout>(AppResources.Id.ll_motor_custom_main)?.visibility = View.GONE
        // Custom support is checked first, so a device reporting both gets the custom layout and
        // supportedMode 2.
        if (presenter.isCustomSupported()) {
            supportedMode = MODE_CUSTOM
            //支持自定义就显示界面
            findViewById<LinearLayout>(AppResources.Id.ll_motor_custom_main)?.visibility = View.VISIBLE
        } else if (presenter.isAutoAdaptionSupported()) {
            supportedMode = MODE_ADAPTIVE
            //支持自适应再显示界面
            findViewById<Button>(AppResources.Id.bt_motor_adaptive).visibility = View.VISIBLE
            findViewById<LinearLayout>(AppResources.Id.ll_motor_adaptive).visibility = View.VISIBLE
        } else {
            // With neither feature, the adaptive panel is still shown, but its button is hidden,
            // so only the non-custom bars and save remain usable.
            supportedMode = MODE_GEAR
            findViewById<Button>(AppResources.Id.bt_motor_adaptive).visibility = View.GONE
            findViewById<LinearLayout>(AppResources.Id.ll_motor_adaptive)?.visibility = View.VISIBLE
        }
    }

    /**
     * 根据获取到的参数范围更新seekbar的最大值
     */
    private fun updateSeekBarRanges() {
        // The slots are min/max pairs: 0/1 pitch, 2/3 course, 4/5 roll. Each bar's max is the span
        // so that progress starts at 0; for example, pitch -50..50 gives a max of 100. A null
        // range throws here.
        range = presenter.range
        findViewById<SeekBar>(AppResources.Id.sb_pitch)?.max = range!![1] - range!![0]
        findViewById<SeekBar>(AppResources.Id.sb_heading)?.max = range!![3] - range!![2]
        findViewById<SeekBar>(AppResources.Id.sb_roll)?.max = range!![5] - range!![4]
        findViewById<SeekBar>(AppResources.Id.sb_custom_pitch)?.max = range!![1] - range!![0]
        findViewById<SeekBar>(AppResources.Id.sb_custom_heading)?.max = range!![3] - range!![2]
        findViewById<SeekBar>(AppResources.Id.sb_custom_roll)?.max = range!![5] - range!![4]
        Logger.d("GEAR","range!![0]:${range!![0]}, range!![1]:${range!![1]}, range!![2]:${range!![2]},range!![3]:${range!![3]},range!![4]:${range!![4]},range!![5]:${range!![5]}")
    }
}
