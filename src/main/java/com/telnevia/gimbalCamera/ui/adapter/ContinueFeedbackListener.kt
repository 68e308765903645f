/*
 * Handles the continue-feedback button of one row. It reads the position that
 * FeedbackViewHolder.onBind stored in the time view's tag, takes that row's conversation, and
 * opens FeedbackActivity for a result with ids from the conversation's last cell.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Intent
import android.view.View

import com.telnevia.gimbalCamera.ui.activity.FeedbackActivity

/**
 * 继续反馈监听器
 */
class ContinueFeedbackListener(private val holder: FeedbackViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val adapter = holder.adapter
        // 位置记录在时间控件的tag中
        val index = holder.tvTime!!.tag as Int
        val items = adapter.getItem(index)
        val last = items.last()
        // 跳转到反馈界面去
        val intent = Intent(adapter.activity, FeedbackActivity::class.java)
        // 列表只有一条反馈时用fid作为父Id，否则用parentFid作为父Id
        intent.putExtra("fid", if (items.size == 1) last.fid else last.parentFid)
        intent.putExtra("tid", last.toId)
        adapter.activity.startActivityForResult(intent, adapter.activity.getFeedbackRequestCode())
    }
}
