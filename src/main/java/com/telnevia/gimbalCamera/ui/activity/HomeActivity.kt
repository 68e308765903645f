package com.telnevia.gimbalCamera.ui.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.telnevia.basic.mvp.BaseMvpActivity
import com.telnevia.basic.ui.activity.BaseActivity
import com.telnevia.gimbalCamera.contract.HomeContract
import com.telnevia.gimbalCamera.presenter.HomePresenter
import com.telnevia.gimbalCamera.ui.fragment.SkillFragment
import com.telnevia.gimbalCamera.ui.fragment.MineFragment
import com.telnevia.gimbalCamera.widget.BottomTab
import com.manfrotto.gimbal.R

/**
 * Home: the bottom tabs (gimbal, skill, album, mine), each showing its page above them.
 */
class HomeActivity : BaseMvpActivity<HomeContract.View, HomeContract.Presenter>(), HomeContract.View {
    /**
     * The page of each tab, made when its tab is first checked. A tab whose page is not made
     * shows nothing.
     */
    private val pages = arrayOfNulls<Fragment>(4)

    override fun createPresenter(): HomeContract.Presenter = HomePresenter(this)

    override fun configureStatusBar(config: BaseActivity.ImmersiveConfig) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        presenter.initialize(this)
        // a recreated home gets its pages back from the fragment manager
        pages.indices.forEach { pages[it] = supportFragmentManager.findFragmentByTag(pageTag(it)) }
        val bottomTab = findViewById<BottomTab>(R.id.bottomTab)
        bottomTab.setOnTabCheckedChangeListener { _, position -> showPage(position) }
        showPage(bottomTab.checkedPosition)
    }

    private fun showPage(position: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        pages.forEach { it?.let(transaction::hide) }
        if (position == 0 && pages[0] == null) {
            pages[0] = presenter.gimbalFragment?.also { transaction.add(R.id.homeContainer, it, pageTag(0)) }
        }
        if (position == 1 && pages[1] == null) {
            pages[1] = SkillFragment().also { transaction.add(R.id.homeContainer, it, pageTag(1)) }
        }
        if (position == 3 && pages[3] == null) {
            pages[3] = MineFragment().also { transaction.add(R.id.homeContainer, it, pageTag(3)) }
        }
        pages[position]?.let(transaction::show)
        transaction.commit()
    }

    private fun pageTag(position: Int) = "page$position"

    // HomePresenter's version check is empty, so nothing calls these prompts yet.
    override fun showFindNewVersionPrompt(content: String, version: String, fileSize: String) {
    }

    override fun showUpdateFailPrompt() {
    }

    override fun showDownloadingPrompt() {
    }

    override fun showNewVersionInfoPrompt() {
    }

    override fun showLoading() {
    }

    override fun hideLoading() {
    }
}
