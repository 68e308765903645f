/*
 * Lists the mode-key functions the presenter supports, preselects the combo's current function,
 * and asks the presenter to replace it when Save is pressed. The intent extras fill combosNum,
 * funcId and the description line in onCreate. The adapter's selectedPosition is the only
 * selection state, and both the Save click and showSetSuccessPrompt read it; showSetSuccessPrompt
 * returns the chosen value as the activity result. The presenter reports back through the loading,
 * failure and success calls.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.wandersnail.commons.util.ToastUtils
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.advancesettings.ModeKeyItemConfigContract
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.presenter.advancesettings.ModeKeyItemConfigPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter

/**
 * Picks the function of one mode-key combo. Started by ModeKeyConfigActivity with "item" (the combo
 * count), "func_id" and "item_name"; hands "item" and the new "func_id" back when the gimbal took it.
 */
class ModeKeyItemConfigActivity : TitleBarInitMvpActivity<ModeKeyItemConfigContract.View, ModeKeyItemConfigContract.Presenter>(),
    ModeKeyItemConfigContract.View {
    private var loadDialog: LoadDialog? = null
    private val functions = arrayListOf<IntText>()
    private var adapter: SingleChoiceListAdapter? = null
    /**
     * Combo count from the "item" extra, 0 when absent; it goes to the presenter unchanged and
     * comes back in the result.
     */
    private var combosNum = 0
    /**
     * Function the combo had on entry; -1 when absent, which matches no listed id, so nothing
     * starts selected.
     */
    private var funcId = -1

    override fun createPresenter(): ModeKeyItemConfigContract.Presenter = ModeKeyItemConfigPresenter(this)

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_recycler_list_page)
        loadDialog = LoadDialog(this)
        combosNum = intent.getIntExtra("item", 0)
        funcId = intent.getIntExtra("func_id", -1)
        findViewById<SimpleTitleBar>(R.id.titleBar).run {
            styleTitleBar(this)
            setTitle(R.string.mode_key_settings)
            setEndText(R.string.save)
            setEndTextClickListener {
                // selectedPosition stays -1 until a row is picked or funcId is matched, so Save
                // does nothing then.
                if (adapter!!.selectedPosition >= 0) {
                    // Both the old function id and the new one are passed: for example, set(2, 1,
                    // 5) moves combo 2 from id 1 to id 5.
                    presenter.set(combosNum, funcId, functions[adapter!!.selectedPosition].value)
                }
            }
        }
        findViewById<TextView>(R.id.tvDesc).text = intent.getStringExtra("item_name")
        // Ids that functionName cannot name are dropped, so the list holds only ids 0 to 6, in the
        // presenter's order.
        presenter.getSupportedFunctionIds().forEach {
            functionName(it)?.let { name -> functions.add(IntText(name, it)) }
        }
        adapter = SingleChoiceListAdapter(functions)
        // If the ids came as 1, 4, 6 and funcId is 4, position 1 is selected; an unlisted funcId
        // gives -1.
        adapter!!.selectedPosition = functions.indexOfFirst { it.value == funcId }
        adapter!!.setOnItemClickListener { _, _, position -> adapter!!.selectedPosition = position }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@ModeKeyItemConfigActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@ModeKeyItemConfigActivity.adapter
        }
        // With no nameable function there is nothing to save, so Save is hidden.
        if (functions.isEmpty()) {
            findViewById<SimpleTitleBar>(R.id.titleBar).setEndTextVisible(false)
        }
    }

    // the same names as the combo list's
    private fun functionName(id: Int) = when (id) {
        0 -> getString(R.string.gimbal_course_pitch)
        1 -> getString(R.string.gimbal_full_follow)
        2 -> getString(R.string.mode_180_degree_self_timer)
        3 -> getString(R.string.timelapse_photo)
        4 -> getString(R.string.inception)
        5 -> getString(R.string.gimbal_lock)
        6 -> getString(R.string.gimbal_course)
        else -> null
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    override fun showSetFailedPrompt() {
        ToastUtils.showShort(R.string.save_fail)
    }

    override fun showSetSuccessPrompt() {
        ToastUtils.showShort(R.string.save_success)
        // Returns the combo and the function now selected, which the presenter has just reported
        // as saved.
        setResult(Activity.RESULT_OK, Intent().putExtra("item", combosNum).putExtra("func_id", functions[adapter!!.selectedPosition].value))
        finish()
    }
}
