/*
 * A list of tutorials from a network address. The address is worked out once from the arguments
 * and used for both the first load and retry. The presenter loads it, and the list callbacks
 * switch the ListLoadingView. A tapped row opens the presenter's tutorial for that position in
 * WebViewActivity.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.contract.TutorialContract
import com.telnevia.gimbalCamera.presenter.TutorialPresenter
import com.telnevia.gimbalCamera.ui.activity.WebViewActivity
import com.telnevia.gimbalCamera.ui.adapter.CaptureSkillListAdapter
import com.telnevia.gimbalCamera.ui.view.ListLoadingView
import com.manfrotto.gimbal.R

/**
 * The tutorials of one product, from the list at the argument "url", or, given a gimbal "model"
 * instead, from the cloud's tutorial list for that product (action 7001, t=3). A tutorial opens
 * its page in WebViewActivity.
 */
class TutorialFragment : BaseMvpFragment<TutorialContract.View, TutorialContract.Presenter>(), TutorialContract.View {
    /**
     * Both stay null until onViewCreated, so an early view callback does nothing.
     */
    private var loadingView: ListLoadingView? = null
    private var adapter: CaptureSkillListAdapter? = null

    override fun createPresenter(): TutorialContract.Presenter = TutorialPresenter(this)

    override fun getLayoutId() = R.layout.layout_container

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // "url" takes priority. Otherwise, for model "A 1" in a non-Chinese locale, the query ends
        // with "p=A%201&l=1", because Uri.encode turns the space into %20.
        val url = requireArguments().getString("url") ?: CloudRequester.baseUrl + "?action=7001&t=3&p=" +
                Uri.encode(requireArguments().getString("model")) + "&l=" + (if (AppUtils.isSimplifiedChineseLocale) 0 else 1)
        val loadingView = ListLoadingView(view.findViewById<FrameLayout>(ViewIds.Id.container))
        this.loadingView = loadingView
        adapter = CaptureSkillListAdapter(requireContext(), ArrayList())
        loadingView.listView.adapter = adapter
        // The presenter gives the tutorial for the position; a null result makes the tap do
        // nothing.
        loadingView.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            presenter.getTutorial(position)?.let {
                startActivity(Intent(requireContext(), WebViewActivity::class.java).putExtra("title", it.title).putExtra("url", it.url))
            }
        }
        // Retry requests the same address that was worked out above.
        loadingView.setOnRetryClickListener(View.OnClickListener { presenter.getTutorials(url) })
        presenter.getTutorials(url)
    }

    override fun showLoading() {
        loadingView?.showLoading()
    }

    /**
     * Left empty, because the list, no-data or failure state replaces the loading state.
     */
    override fun hideLoading() {
    }

    override fun showDataLoaded(data: List<SkillTutorial.Cell>) {
        // The rows go into the adapter before the list is shown.
        adapter?.refresh(data)
        loadingView?.showList()
    }

    override fun showNoDataAvailable() {
        loadingView?.showNoData()
    }

    override fun showLoadFailed() {
        loadingView?.showLoadFailed()
    }
}
