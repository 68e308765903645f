/*
 * Lists the mode key's click combos (single to quadruple press) with the gimbal function assigned
 * to each, and lets the user open an editor for a row. onCreate asks the presenter for the
 * supported combo numbers and builds one row per known combo, each starting with function ID -1.
 * updateCombosFunc, part of the view contract, writes a function ID into the matching rows and
 * refreshes the list. Tapping a row that has a function opens ModeKeyItemConfigActivity for a
 * result, and an OK result comes back through onActivityResult into updateCombosFunc.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import cn.wandersnail.commons.base.interfaces.IText
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder

import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.gimbal.contract.advancesettings.ModeKeyConfigContract
import com.telnevia.gimbal.presenter.advancesettings.ModeKeyConfigPresenter
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity

import kotlinx.android.synthetic.main.activity_list_view_with_titlebar.*

class ModeKeyConfigActivity : TitleBarInitMvpActivity<ModeKeyConfigContract.View, ModeKeyConfigContract.Presenter>(), ModeKeyConfigContract.View {
    // Created in onCreate, so showLoading and hideLoading do nothing if called before then.
    private var loadDialog: LoadDialog? = null
    // Backing list shared with the adapter and changed in place; the click handler indexes it by
    // list position, so row order must match this list's order.
    private val items = arrayListOf<ModeKeyItem>()
    private var adapter: BaseListAdapter<ModeKeyItem>? = null

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {

    }

    override fun createPresenter(): ModeKeyConfigContract.Presenter {
        return ModeKeyConfigPresenter(this)
    }

    override fun showLoading() {
        loadDialog?.show()
    }

    override fun hideLoading() {
        loadDialog?.dismiss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code used when the editor is started from the item click listener.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            data?.run {
                // A missing "func_id" falls back to -1, which updateCombosFunc ignores; a missing
                // "item" falls back to 0, which no row can have because only combos 1 to 4 are
                // added.
                updateCombosFunc(getIntExtra("item", 0), getIntExtra("func_id", -1))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.telnevia.gimbal.R.layout.activity_list_view_with_titlebar)
        styleTitleBar(titleBar)
        titleBar.setTitle(com.telnevia.gimbal.R.string.mode_key_settings)
        loadDialog = LoadDialog(this)
        // Combo numbers outside 1 to 4 get a null name and are skipped, so supported combos [1, 3,
        // 5] produce two rows.
        presenter.getSupportedCombos().forEach {
            val name = when (it) {
                1 -> getString(com.telnevia.gimbal.R.string.single_click)
                2 -> getString(com.telnevia.gimbal.R.string.double_click)
                3 -> getString(com.telnevia.gimbal.R.string.triple_click)
                4 -> getString(com.telnevia.gimbal.R.string.quadruple_click)
                else -> null
            }
            name?.run {
                items.add(ModeKeyItem(name, it, -1))
            }
        }
        adapter = object : BaseListAdapter<ModeKeyItem>(this, items) {
            override fun createViewHolder(position: Int): BaseViewHolder<ModeKeyItem> {
                return object : InflatedViewHolder<ModeKeyItem>(context, com.telnevia.gimbal.R.layout.item_mode_key_function) {
                    private val tvName = getView<TextView>(com.telnevia.gimbal.R.id.tvName)
                    private val tvValue = getView<TextView>(com.telnevia.gimbal.R.id.tvValue)
                    override fun onBind(item: ModeKeyItem, position: Int) {
                        tvName.text = item.text
                        // Maps function IDs 0 to 6 to labels; the initial -1 or any other value
                        // shows an empty string.
                        val funcName = when (item.getFuncIdentifier()) {
                            0 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.gimbal_course_pitch)
                            1 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.gimbal_full_follow)
                            2 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.mode_180_degree_self_timer)
                            3 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.timelapse_photo)
                            4 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.inception)
                            5 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.gimbal_lock)
                            6 -> this@ModeKeyConfigActivity.getString(com.telnevia.gimbal.R.string.gimbal_course)
                            else -> ""
                        }
                        tvValue.text = funcName
                    }
                }
            }
        }
        lv.adapter = adapter
        lv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item = items[position]
                // Rows still at -1 ignore taps, so a combo can only be edited after its function
                // has been set.
                if (item.getFuncIdentifier() >= 0) {
                    startActivityForResult(Intent(this@ModeKeyConfigActivity, ModeKeyItemConfigActivity::class.java).apply {
                        putExtra("item", item.getCombosNumber())
                        putExtra("func_id", item.getFuncIdentifier())
                        putExtra("item_name", item.getItemName())
                    }, 100)
                }
            }
        }
    }

    // Every row whose combo number matches gets the ID, and a negative ID changes nothing: (2, -1)
    // leaves the double-click row as it was, while (2, 4) sets it to 4.
    override fun updateCombosFunc(combosNum: Int, funcId: Int) {
        items.forEach { item ->
            if (item.getCombosNumber() == combosNum && funcId >= 0) {
                item.setFuncIdentifier(funcId)
            }
        }
        // Re-binds all rows so the new function label shows.
        adapter?.notifyDataSetChanged()
    }

    // Shows a short toast using the read-failure string.
    override fun showGetFailedPrompt() {
        ToastUtils.showShort(com.telnevia.gimbal.R.string.read_fail)
    }

    // As a data class, equals and hashCode use name, combosNum and funcId, and funcId is mutable,
    // so an item's equality and hash change after setFuncIdentifier.
    private data class ModeKeyItem(private val name: String, private val combosNum: Int, private var funcId: Int) : IText {
        override fun getText(): String {
            return name
        }

        fun getCombosNumber() = combosNum

        fun getItemName() = name

        fun getFuncIdentifier() = funcId

        fun setFuncIdentifier(id: Int) {
            funcId = id
        }

        /**
         * Replaces the generated toString with one labelled "Item".
         */
        override fun toString(): String {
            return "Item(name=$name, combosNum=$combosNum, funcId=$funcId)"
        }
    }
}
