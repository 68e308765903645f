/*
 * Builds the list screen from the shared container layout. The title bar opens FeedbackActivity
 * for a new thread, and a ListLoadingView in the container switches between loading, list, empty
 * and failed states as the presenter reports. The first load starts in onPostCreate. The retry
 * button and a RESULT_OK return with FEEDBACK_REQUEST_CODE load again. hideLoading does nothing,
 * because each result call switches the loading view itself.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.contract.MyFeedbackContract
import com.telnevia.gimbalCamera.presenter.MyFeedbackPresenter
import com.telnevia.gimbalCamera.ui.adapter.FeedbackListAdapter
import com.telnevia.gimbalCamera.ui.view.ListLoadingView
import com.telnevia.gimbalCamera.R

/**
 * The user's feedback threads, newest first. The title bar's end text writes a new one; a thread's
 * "continue" writes a reply in it. Either comes back with RESULT_OK after a submit, and the list
 * is loaded again.
 */
class MyFeedbackActivity : BaseMvpActivity<MyFeedbackContract.View, MyFeedbackContract.Presenter>(),
    MyFeedbackContract.View {
    private lateinit var loadingView: ListLoadingView
    private lateinit var adapter: FeedbackListAdapter

    override fun configureStatusBar(parameter: BaseActivity.ImmersiveConfig) {
    }

    override fun createPresenter(): MyFeedbackContract.Presenter = MyFeedbackPresenter(this)

    /**
     * Exposes the request code, so a reply started elsewhere with it is reloaded on return like a
     * new feedback.
     */
    fun getFeedbackRequestCode(): Int = FEEDBACK_REQUEST_CODE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_container_with_simple_titlebar)
        val titleBar = findViewById<SimpleTitleBar>(ViewIds.id.titleBar)
        titleBar.setTitle(R.string.app_my_feedback)
        titleBar.setEndText(R.string.app_new_feedback)
        titleBar.setEndTextClickListener {
            startActivityForResult(Intent(this, FeedbackActivity::class.java), FEEDBACK_REQUEST_CODE)
        }
        loadingView = ListLoadingView(findViewById<FrameLayout>(ViewIds.id.container))
        adapter = FeedbackListAdapter(this, mutableListOf())
        loadingView.listView.adapter = adapter
        loadingView.setOnRetryClickListener { presenter.getFeedbacks() }
    }

    // The presenter is attached once onCreate has returned.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        presenter.getFeedbacks()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful submit reloads the list; backing out of FeedbackActivity leaves it as
        // it was.
        if (requestCode == FEEDBACK_REQUEST_CODE && resultCode == RESULT_OK) {
            presenter.getFeedbacks()
        }
    }

    override fun showLoading() {
        loadingView.showLoading()
    }

    override fun hideLoading() {
    }

    override fun showDataLoaded(data: List<List<Feedback.Cell>>) {
        adapter.refresh(data)
        loadingView.showList()
    }

    override fun showNoDataAvailable() {
        loadingView.showNoData()
    }

    override fun showLoadFailed() {
        loadingView.showLoadFailed()
    }

    override fun exit() {
        finish()
    }

    companion object {
        /**
         * The only request this screen starts for a result, and the one onActivityResult checks
         * for.
         */
        private const val FEEDBACK_REQUEST_CODE = 1
    }
}
