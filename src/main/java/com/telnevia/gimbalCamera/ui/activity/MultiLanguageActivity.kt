/*
 * Shows the presenter's locales in a ListView through a checkable adapter and saves the checked
 * locale. The adapter exists only after the presenter calls setAdapterData. A row tap checks that
 * row in the adapter, and nothing is saved until the end text is tapped.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import android.widget.ListView
import cn.wandersnail.commons.base.entity.CheckableItem
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.contract.MultiLanguageContract
import com.telnevia.gimbalCamera.model.entity.LocaleItem
import com.telnevia.gimbalCamera.presenter.MultiLanguagePresenter
import com.telnevia.gimbalCamera.ui.adapter.MultiLanguageListAdapter

/**
 * The app's languages; the one checked is saved with the title bar's end text.
 */
class MultiLanguageActivity : BaseMvpActivity<MultiLanguageContract.View, MultiLanguageContract.Presenter>(), MultiLanguageContract.View {
    /**
     * Null until setAdapterData runs; replaced each time it is called.
     */
    private var adapter: MultiLanguageListAdapter<CheckableItem<LocaleItem>>? = null

    override fun createPresenter(): MultiLanguageContract.Presenter = MultiLanguagePresenter(this)

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_language)
        // The presenter hands the list over when the lifecycle reaches ON_CREATE, after this.
        presenter.loadData(this)
        findViewById<SimpleTitleBar>(R.id.titleBar).setEndTextClickListener {
            // Null when there is no adapter yet or no item is checked; save receives it as it is.
            presenter.save(adapter?.checkedItem?.data?.locale)
        }
    }

    override fun setAdapterData(locales: List<CheckableItem<LocaleItem>>) {
        val adapter = MultiLanguageListAdapter(this, locales).also { adapter = it }
        val lv = findViewById<ListView>(R.id.lv)
        lv.adapter = adapter
        // Uses the adapter made in this call, so a tap checks the list that was set with it.
        lv.setOnItemClickListener { _, _, position, _ -> adapter.check(position) }
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
