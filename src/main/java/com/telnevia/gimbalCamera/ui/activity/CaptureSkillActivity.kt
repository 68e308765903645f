package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.contract.CaptureSkillContract
import com.telnevia.gimbalCamera.presenter.CaptureSkillPresenter
import com.telnevia.gimbalCamera.ui.adapter.CaptureSkillListAdapter
import com.telnevia.gimbalCamera.ui.view.ListLoadingView
import com.manfrotto.gimbal.R

/**
 * The capture skills that the cloud lists; a skill opens its page in WebViewActivity.
 */
class CaptureSkillActivity : BaseMvpActivity<CaptureSkillContract.View, CaptureSkillContract.Presenter>(), CaptureSkillContract.View {
    private lateinit var loadingView: ListLoadingView
    private val adapter by lazy { CaptureSkillListAdapter(this, ArrayList()) }

    override fun createPresenter(): CaptureSkillContract.Presenter = CaptureSkillPresenter(this)

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_container_with_simple_titlebar)
        val titleBar = findViewById<SimpleTitleBar>(ViewIds.id.titleBar)
        titleBar.setTitle(R.string.app_capture_skills)
        titleBar.setEndImageVisible(false)
        loadingView = ListLoadingView(findViewById<FrameLayout>(ViewIds.id.container))
        loadingView.listView.adapter = adapter
        loadingView.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            presenter.getSkill(position)?.let {
                startActivity(Intent(this, WebViewActivity::class.java).putExtra("title", it.title).putExtra("url", it.url))
            }
        }
        loadingView.setOnRetryClickListener(View.OnClickListener { presenter.getSkills() })
    }

    override fun onStart() {
        super.onStart()
        presenter.getSkills()
    }

    override fun showLoading() {
        loadingView.showLoading()
    }

    override fun hideLoading() {
    }

    override fun showDataLoaded(data: List<SkillTutorial.Cell>) {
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
