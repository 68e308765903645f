/*
 * Base for list screens that load rows from the network. A subclass supplies the adapter, load()
 * and page(position). onCreate sets the title and puts a ListLoadingView in the container, and
 * onStart calls load() every time the screen becomes visible. The BaseNetListDataMvpView callbacks
 * switch the ListLoadingView between loading, list, no data and failure.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import cn.wandersnail.widget.listview.BaseListAdapter
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.mvp.IPresenter
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.ui.view.BaseNetListDataMvpView
import com.telnevia.gimbalCamera.ui.view.ListLoadingView

/**
 * A list screen under a title: the rows that the cloud lists; a row opens its page in WebViewActivity.
 * Each screen keeps its own contract, presenter and adapter.
 */
abstract class WebPageListActivity<T, V : BaseNetListDataMvpView<List<T>>, P : IPresenter<V>>(private val titleId: Int) :
    BaseMvpActivity<V, P>(), BaseNetListDataMvpView<List<T>> {
    /**
     * Set in onCreate; a view callback that comes before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingView: ListLoadingView
    /**
     * lazy makes sure createAdapter runs once, the first time onCreate uses it.
     */
    private val adapter by lazy { createAdapter() }

    protected abstract fun createAdapter(): BaseListAdapter<T>

    /** Asks the presenter for the rows. */
    protected abstract fun load()

    /** The title and address of the row at [position], or null. */
    protected abstract fun page(position: Int): Pair<String?, String?>?

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_container_with_simple_titlebar)
        val titleBar = findViewById<SimpleTitleBar>(ViewIds.id.titleBar)
        titleBar.setTitle(titleId)
        titleBar.setEndImageVisible(false)
        loadingView = ListLoadingView(findViewById<FrameLayout>(ViewIds.id.container))
        loadingView.listView.adapter = adapter
        // A null result from page() makes the tap do nothing. A null title or url is still passed
        // as the extra.
        loadingView.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            page(position)?.let { (title, url) ->
                startActivity(Intent(this, WebViewActivity::class.java).putExtra("title", title).putExtra("url", url))
            }
        }
        // Retry calls the same load() that onStart uses.
        loadingView.setOnRetryClickListener(View.OnClickListener { load() })
    }

    override fun onStart() {
        super.onStart()
        // The load is in onStart and not in onCreate, so coming back to the screen reloads the
        // rows.
        load()
    }

    override fun showLoading() {
        loadingView.showLoading()
    }

    /**
     * Left empty, because showList, showNoData or showLoadFailed replaces the loading state.
     */
    override fun hideLoading() {
    }

    override fun showDataLoaded(data: List<T>) {
        // The adapter gets the new rows before the list is shown.
        adapter.refresh(data)
        loadingView.showList()
    }

    override fun showNoDataAvailable() {
        loadingView.showNoData()
    }

    override fun showLoadFailed() {
        loadingView.showLoadFailed()
    }
}
