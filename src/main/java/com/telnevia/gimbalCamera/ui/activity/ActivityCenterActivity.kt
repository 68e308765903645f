/*
 * Plugs the activity list into WebPageListActivity, which is given the title string, the presenter
 * and an adapter that starts with an empty list. It also gets the load call and, for a tapped
 * position, the title and URL of the page to open.
 */
package com.telnevia.gimbalCamera.ui.activity

import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.gimbalCamera.contract.ActivityCenterContract
import com.telnevia.gimbalCamera.presenter.ActivityCenterPresenter
import com.telnevia.gimbalCamera.ui.adapter.ActivityCenterListAdapter
import com.manfrotto.gimbal.R

/**
 * The activity centre: the activities that the cloud lists; one opens its page in WebViewActivity.
 */
class ActivityCenterActivity : WebPageListActivity<ActivityItem.Cell, ActivityCenterContract.View, ActivityCenterContract.Presenter>(
    R.string.app_activity_center), ActivityCenterContract.View {
    override fun createPresenter(): ActivityCenterContract.Presenter = ActivityCenterPresenter(this)

    override fun createAdapter() = ActivityCenterListAdapter(this, ArrayList())

    override fun load() = presenter.getActivities()

    /**
     * Null when the presenter has no activity at that position, and then no page pair is given.
     */
    override fun page(position: Int) = presenter.getActivity(position)?.let { it.title to it.url }
}
