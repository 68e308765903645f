/*
 * Lists capture-skill tutorials with the same row layout and holder logic as the activity-center
 * list. createView inflates item_thumbnail_and_title and keeps the image and title views, and
 * onBind loads the cell's thumbnail with Glide and sets its title.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.bumptech.glide.Glide
import com.telnevia.data.remote.entity.SkillTutorial
import com.manfrotto.gimbal.R

class CaptureSkillListAdapter(context: Context, data: List<SkillTutorial.Cell>) : BaseListAdapter<SkillTutorial.Cell>(context, data) {
    override fun createViewHolder(position: Int): BaseViewHolder<SkillTutorial.Cell> {
        return object :BaseViewHolder<SkillTutorial.Cell>{
            private var ivThumb:ImageView? = null
            private var tvTitle:TextView? = null

            override fun createView(): View {
                val view = View.inflate(context, R.layout.item_thumbnail_and_title, null)
                ivThumb = view.findViewById(R.id.ivBg)
                tvTitle = view.findViewById(R.id.tvTitle)
                return view
            }

            override fun onBind(item: SkillTutorial.Cell, position: Int) {
                // Loading into the same view again cancels that view's earlier Glide request, so a
                // reused row ends up showing only this cell's thumbnail.
                Glide.with(context).load(item.thumbnail).into(ivThumb!!)
                tvTitle?.text = item.title
            }
        }
    }
}
