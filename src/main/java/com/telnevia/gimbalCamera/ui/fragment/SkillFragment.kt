/*
 * The product list of the skill tab. onViewCreated sets up the title bar, a ListLoadingView with
 * an empty adapter, and the retry action, then asks the presenter for the product info.
 * showDataLoaded keeps the products available in the current locale, drops any with order "-1",
 * and sorts the rest by their numeric order. A row opens InstructionTutorialActivity with the
 * locale's help addresses and a local PDF path.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import cn.wandersnail.commons.util.EncryptUtils
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.mvp.BaseMvpFragment
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.remote.entity.ProductInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.ViewIds
import com.telnevia.gimbalCamera.contract.SkillContract
import com.telnevia.gimbalCamera.presenter.SkillPresenter
import com.telnevia.gimbalCamera.ui.activity.CaptureSkillActivity
import com.telnevia.gimbalCamera.ui.activity.InstructionTutorialActivity
import com.telnevia.gimbalCamera.ui.adapter.ProductListAdapter
import com.telnevia.gimbalCamera.ui.view.ListLoadingView
import com.manfrotto.gimbal.R
import java.io.File

/**
 * The skill tab: the products of the product config that are out in this locale's edition, in
 * their order (-1 hides one). A product opens its tutorials, manual and FAQ for the locale; the
 * title bar's end text opens the capture skills.
 */
class SkillFragment : BaseMvpFragment<SkillContract.View, SkillContract.Presenter>(), SkillContract.View {
    /**
     * Both stay null until onViewCreated sets them, so view callbacks before that do nothing.
     */
    private var loadingView: ListLoadingView? = null
    private var adapter: ProductListAdapter? = null

    override fun createPresenter(): SkillContract.Presenter = SkillPresenter(this)

    override fun getLayoutId() = R.layout.fragment_skill

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<SimpleTitleBar>(ViewIds.id.titleBar).setEndTextClickListener(View.OnClickListener {
            startActivity(Intent(requireContext(), CaptureSkillActivity::class.java))
        })
        val loadingView = ListLoadingView(view.findViewById<FrameLayout>(ViewIds.id.container))
        this.loadingView = loadingView
        // Starts empty; showDataLoaded fills it through refresh.
        adapter = ProductListAdapter(requireContext(), ArrayList())
        loadingView.listView.adapter = adapter
        // The adapter was set just above, so the not-null assertion holds for taps on its rows.
        loadingView.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            open(adapter!!.getItem(position))
        }
        // Retry runs the same product load as the first request.
        loadingView.setOnRetryClickListener(View.OnClickListener { presenter.loadProductInfos() })
        presenter.loadProductInfos()
    }

    private fun open(product: ProductInfo.Product) {
        // true picks the simplified-Chinese manual, FAQ and tutorial addresses.
        val cn = AppUtils.isSimplifiedChineseLocale
        // A product without help info does nothing when tapped.
        val help = product.helpInfo ?: return
        // A missing manual address is passed as an empty string, and the PDF file name below is
        // derived from that same string.
        val manual = help.getUserManualApi(cn) ?: ""
        startActivity(Intent(requireContext(), InstructionTutorialActivity::class.java)
            .putExtra(InstructionTutorialActivity.INSTRUCTION_URL_EXTRA, manual)
            .putExtra(InstructionTutorialActivity.FAQ_URL_EXTRA, help.getFaqApi(cn))
            .putExtra(InstructionTutorialActivity.TUTORIAL_URL_EXTRA, help.getTutorialsApi(cn))
            .putExtra("name", product.name)
            // the manual is kept under the help folder, named by its address
            .putExtra("path", File(MyApplication.instance.directoryManager.helpResDir, EncryptUtils.getMD5Code(manual) + ".pdf").path))
    }

    override fun showLoading() {
        loadingView?.showLoading()
    }

    override fun hideLoading() {
    }

    override fun showDataLoaded(data: ProductInfo) {
        val cn = AppUtils.isSimplifiedChineseLocale
        // Example orders "2", null, "1", "-1", "x": "-1" is dropped, and the result is "1", "2",
        // then null and "x". Both of those sort as Int.MAX_VALUE, and because sortedBy is stable
        // they keep their order. A product with no help info has a null order, so it stays in and
        // goes last.
        val products = data.products.filter { (if (cn) it.isCnAvailable else it.isEnAvailable) && it.helpInfo?.order != "-1" }
            .sortedBy { it.helpInfo?.order?.toIntOrNull() ?: Int.MAX_VALUE }
        // If the filter removes every product, the no-data state shows even though the cloud
        // returned products.
        if (products.isEmpty()) {
            loadingView?.showNoData()
        } else {
            adapter?.refresh(products)
            loadingView?.showList()
        }
    }

    override fun showNoDataAvailable() {
        loadingView?.showNoData()
    }

    override fun showLoadFailed() {
        loadingView?.showLoadFailed()
    }
}
