/*
 * Shows activity-center entries as rows of a Glide-loaded thumbnail and a title, using the shared
 * item_thumbnail_and_title layout. Each row's holder looks up its two views once, when createView
 * inflates the layout, and keeps them in fields. onBind then fills those views from the bound
 * cell, so createView has to run on a holder before its first onBind.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.bumptech.glide.Glide
import com.telnevia.data.remote.entity.ActivityItem
import com.manfrotto.gimbal.R

/**
 * 活动中心列表适配器
 */
class ActivityCenterListAdapter(context: Context, data: List<ActivityItem.Cell>) : BaseListAdapter<ActivityItem.Cell>(context, data) {
    override fun createViewHolder(position: Int): BaseViewHolder<ActivityItem.Cell> {
        return object :BaseViewHolder<ActivityItem.Cell>{
            private var ivThumb:ImageView? = null
            private var tvTitle:TextView? = null

            override fun createView(): View {
                val view = View.inflate(context, R.layout.item_thumbnail_and_title, null)
                ivThumb = view.findViewById(R.id.ivBg)
                tvTitle = view.findViewById(R.id.tvTitle)
                return view
            }

            override fun onBind(item: ActivityItem.Cell, position: Int) {
                Glide.with(context).load(item.thumbnail).into(ivThumb!!)
                tvTitle?.text = item.title
            }
        }
    }
}
