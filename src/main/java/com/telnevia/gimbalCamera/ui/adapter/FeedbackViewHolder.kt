/*
 * Binds one feedback conversation to an item_my_feedback row. It shows the last cell's time as the
 * update stamp, the first cell as the question with device-info tags stripped, the cell count, and
 * one reply view per later cell, labeled as the user or customer service. createView must run
 * first, since it captures the views and wires the continue button to ContinueFeedbackListener.
 * onBind stores the row position in tvTime's tag for that listener to read back.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.wandersnail.commons.util.DateUtils
import cn.wandersnail.widget.listview.BaseViewHolder

import com.telnevia.data.remote.entity.Feedback
import com.manfrotto.gimbal.R

import java.util.regex.Pattern

/**
 * 反馈列表项对应的ViewHolder
 */
class FeedbackViewHolder(val adapter: FeedbackListAdapter) : BaseViewHolder<List<Feedback.Cell>> {
    /**
     * Public because ContinueFeedbackListener reads the bound position from its tag.
     */
    var tvTime: TextView? = null
    private var tvAsk: TextView? = null
    private var replyContainer: LinearLayout? = null
    private var tvCount: TextView? = null
    private var ivGood: ImageView? = null

    override fun createView(): View {
        val view = View.inflate(adapter.activity, R.layout.item_my_feedback, null)
        tvTime = view.findViewById(R.id.tvWorkTime)
        tvCount = view.findViewById(R.id.tvCount)
        replyContainer = view.findViewById(R.id.replyContainer)
        tvAsk = view.findViewById(R.id.tvAsk)
        ivGood = view.findViewById(R.id.ivGood)
        view.findViewById<View>(R.id.tvContinueFeedback).setOnClickListener(ContinueFeedbackListener(this))
        return view
    }

    override fun onBind(item: List<Feedback.Cell>, position: Int) {
        // operTime is multiplied by 1000 before formatting, so it is taken as seconds and passed
        // to DateUtils as milliseconds.
        tvTime?.text = adapter.activity.getString(R.string.update_in_pattern, DateUtils.formatDate(item.last().operTime * 1000, "yyyy-MM-dd HH:mm"))

        // 去掉其中的设备信息
        val logPattern = """\[[^\]]*OS:[^\]]*, Phone:[^\]]*, Gimbal:[^\]]*, App:[^\]]*\]\S*""".toRegex()
        // Same tag without the Gimbal field, tried after the longer pattern so that a full tag is
        // removed as a whole.
        val phonePattern = """\[[^\]]*OS:[^\]]*, Phone:[^\]]*, App:[^\]]*\]\S*""".toRegex()
        val ask = (item.first().content ?: "").handle(logPattern).handle(phonePattern)
        tvAsk?.text = ask
        tvCount?.text = adapter.activity.getString(R.string.all_ask_reply_count_pattern, item.size)
        // 记录位置
        tvTime?.tag = position
        replyContainer?.removeAllViews()
        // Index 0 is the question, so only later cells become reply rows; the removeAllViews above
        // clears replies left from an earlier binding of a reused row.
        item.forEachIndexed { index, cell ->
            // 第1条是问题，这里遍历的是回复
            if (index > 0) {
                // A reply counts as the user's own when its operUser equals the logged-in user's
                // uniqueId.
                val isSelf = cell.operUser == adapter.user?.uniqueId
                val reply = View.inflate(adapter.activity, R.layout.layout_feedback_reply, null)
                val tvType: TextView = reply.findViewById(R.id.tvType)
                val tvContent: TextView = reply.findViewById(R.id.tvContent)
                tvType.text = adapter.activity.getString(if (isSelf) R.string.me else R.string.custom_service) + ": "
                tvContent.text = cell.content
                replyContainer?.addView(reply)
            }
        }
    }

    /**
     * Only the first match is located, but replace then removes every exact copy of that matched
     * text; with no match, the string comes back unchanged.
     */
    private fun String.handle(pattern: Regex): String {
        var handledStr = this;
        val matcher = Pattern.compile(pattern.pattern).matcher(handledStr)
        if (matcher.find()) {
            val group = matcher.group()
            handledStr = handledStr.replace(group, "")
        }
        return handledStr
    }
}
