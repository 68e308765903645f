/*
 * Fills WebPageListActivity with the skill list: the title string, the presenter, an adapter that
 * starts empty and the load call. For a tapped position it gives the title and URL of the page to
 * open.
 */
package com.telnevia.gimbalCamera.ui.activity

import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.contract.CaptureSkillContract
import com.telnevia.gimbalCamera.presenter.CaptureSkillPresenter
import com.telnevia.gimbalCamera.ui.adapter.CaptureSkillListAdapter
import com.manfrotto.gimbal.R

/**
 * The capture skills that the cloud lists; a skill opens its page in WebViewActivity.
 */
class CaptureSkillActivity : WebPageListActivity<SkillTutorial.Cell, CaptureSkillContract.View, CaptureSkillContract.Presenter>(
    R.string.app_capture_skills), CaptureSkillContract.View {
    override fun createPresenter(): CaptureSkillContract.Presenter = CaptureSkillPresenter(this)

    override fun createAdapter() = CaptureSkillListAdapter(this, ArrayList())

    override fun load() = presenter.getSkills()

    /**
     * A null skill gives a null pair instead of a page.
     */
    override fun page(position: Int) = presenter.getSkill(position)?.let { it.title to it.url }
}
