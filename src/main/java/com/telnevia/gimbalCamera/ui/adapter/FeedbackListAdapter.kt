/*
 * Backs the my-feedback list, where each item is one conversation held as a list of cells with the
 * question first. Every row gets a FeedbackViewHolder, which reads the activity and logged-in user
 * from this adapter.
 */
package com.telnevia.gimbalCamera.ui.adapter

import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.telnevia.basic.model.entity.User
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.gimbalCamera.ui.activity.MyFeedbackActivity

class FeedbackListAdapter(val activity: MyFeedbackActivity, data: List<List<Feedback.Cell>>) : BaseListAdapter<List<Feedback.Cell>>(activity, data) {
    /**
     * Read once, when the adapter is built.
     */
    val user = User.loginedInUser

    override fun createViewHolder(position: Int): BaseViewHolder<List<Feedback.Cell>> {
        return FeedbackViewHolder(this)
    }
}
