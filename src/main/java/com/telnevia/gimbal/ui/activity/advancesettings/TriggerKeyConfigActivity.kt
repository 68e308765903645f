/*
 * Shows the trigger-key functions the gimbal supports as a single-choice list, marks the one the
 * device currently uses and saves the user's pick. initFunctionList builds the rows from
 * presenter.getSupportedFunctionIds and selects the first row. When the device's key later
 * arrives, updateParams moves the selection to the matching row and reveals the save button.
 * saveSelection sends the id of the selected row through presenter.set, and a successful save
 * closes the screen.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import cn.wandersnail.commons.util.ToastUtils

import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.advancesettings.TriggerKeyConfigContract
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.presenter.advancesettings.TriggerKeyConfigPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter

import kotlinx.android.synthetic.main.activity_simple_recycler_list_page.*

class TriggerKeyConfigActivity : TitleBarInitMvpActivity<TriggerKeyConfigContract.View, TriggerKeyConfigContract.Presenter>(), TriggerKeyConfigContract.View {
    private var loadDialog: LoadDialog? = null
    private var adapter: SingleChoiceListAdapter? = null
    // Row order follows the order of the supported ids, and an adapter position indexes straight
    // into this list.
    private val functions = arrayListOf<IntText>()

    // Unlike the scene screen, the presenter gets only the view.
    override fun createPresenter(): TriggerKeyConfigContract.Presenter {
        return TriggerKeyConfigPresenter(this)
    }

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.Layout.activity_simple_recycler_list_page)
        initViews()
    }

    private fun initViews() {
        loadDialog = LoadDialog(this)
        titleBar.run {
            styleTitleBar(this)
            setEndText(AppResources.GimbalResIds.save)
            setTitle(AppResources.GimbalResIds.trigger_key_setting)
            setEndTextVisible(false)
            setEndTextClickListener{
                saveSelection()
            }
        }
        findViewById<TextView>(AppResources.Id.tvDesc).setText(AppResources.GimbalResIds.change_trigger_button_function)
        // Must run after the presenter exists, because the row list comes from it.
        initFunctionList()
    }

    private fun saveSelection(){
        // adapter is non-null here because initFunctionList runs in initViews, before the save
        // button becomes visible. A key the list doesn't hold leaves no row chosen, and nothing
        // is sent until one is.
        functions.getOrNull(adapter!!.selectedPosition)?.let { presenter.set(it.value) }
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
        finish()
    }

    // For example, supported ids [2, 0] and key 0 give position 1.
    override fun updateParams(key: Int) {
        selectItem(functions.indexOfFirst { it.value == key })
        titleBar.setEndTextVisible(true)
    }

    // Does nothing while the adapter is still null.
    private fun selectItem(position:Int){
        adapter?.run {
            selectedPosition = position
        }
    }

    private fun initFunctionList(){
        // Function ids: 0 fast follow, 1 lock mode, 2 course/pitch follow; others are skipped
        presenter.getSupportedFunctionIds().forEach {
            when(it){
                0->{
                    functions.add(IntText(getString(AppResources.GimbalResIds.trigger_func_fast_follow),0))
                }
                2->{
                    functions.add(IntText(getString(AppResources.GimbalResIds.trigger_func_course_pitch_follow),2))
                }
                1->{
                    functions.add(IntText(getString(AppResources.GimbalResIds.trigger_func_lock_mode),1))
                }
            }
        }
        // The adapter wraps this same list, so its positions line up with functions.
        adapter = SingleChoiceListAdapter(functions)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // Defaults to the first row until the device's key arrives. With no supported ids,
        // position 0 matches no row, and saveSelection's getOrNull then sends nothing.
        adapter!!.selectedPosition = 0
        // A tap only moves the selection; nothing reaches the device until save is pressed.
        adapter!!.setOnItemClickListener { _, _, position ->
            adapter!!.selectedPosition = position
        }
    }
}
