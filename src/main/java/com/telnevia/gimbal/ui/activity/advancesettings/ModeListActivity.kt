/*
 * Builds a single-choice list of follow modes for subclasses, which supply the title, the
 * supported mode codes and how to save. onCreate turns the sorted codes into named rows. The
 * subclass later calls showMode with the mode the gimbal reports, and until that finds a row, Save
 * stays hidden. Pressing Save passes the selected row's code to save.
 */
package com.telnevia.gimbal.ui.activity.advancesettings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.mvp.IView
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbal.R
import com.telnevia.gimbal.model.entity.IntText
import com.telnevia.gimbal.ui.activity.TitleBarInitMvpActivity
import com.telnevia.gimbal.ui.adapter.SingleChoiceListAdapter

/**
 * A page that picks one of the gimbal's follow modes (those its properties list) and saves it: the
 * follow mode page and the power-on default mode page.
 */
abstract class ModeListActivity<V : IView, P : IPresenter<V>> : TitleBarInitMvpActivity<V, P>() {
    private var loadDialog: LoadDialog? = null
    protected val modes = arrayListOf<IntText>()
    /**
     * Lazy over the same modes list, so rows added in onCreate show without a new adapter.
     */
    protected val adapter by lazy { SingleChoiceListAdapter(modes) }
    /**
     * Lazy, so the lookup happens after setContentView in onCreate.
     */
    protected val titleBar: SimpleTitleBar by lazy { findViewById<SimpleTitleBar>(R.id.titleBar) }

    abstract val titleId: Int

    abstract fun save(mode: Int)

    abstract fun supportedModes(): List<Int>

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_recycler_list_page)
        loadDialog = LoadDialog(this)
        titleBar.run {
            styleTitleBar(this)
            setTitle(titleId)
            setEndText(R.string.save)
            setEndTextVisible(false)
            // Save starts hidden, and showMode reveals it only after setting a valid position;
            // item clicks also set only valid positions, so the index is in range here.
            setEndTextClickListener { save(modes[adapter.selectedPosition].value) }
        }
        val names = resources.getStringArray(R.array.follow_mode_names)
        // Codes are sorted, and only those that index follow_mode_names are kept: supported [3, 0,
        // 9] with four names gives rows for 0 and 3.
        supportedModes().sorted().forEach { if (it in names.indices) modes.add(IntText(names[it], it)) }
        adapter.setOnItemClickListener { _, _, position -> adapter.selectedPosition = position }
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@ModeListActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@ModeListActivity.adapter
        }
    }

    /** Selects the mode the gimbal reports, and offers Save once it is known. */
    protected fun showMode(mode: Int) {
        val position = modes.indexOfFirst { it.value == mode }
        // A reported mode that is not in the list changes nothing, so Save stays hidden.
        if (position >= 0) {
            adapter.selectedPosition = position
            titleBar.setEndTextVisible(true)
        }
    }

    fun showLoading() {
        loadDialog?.show()
    }

    fun hideLoading() {
        loadDialog?.dismiss()
    }
}
