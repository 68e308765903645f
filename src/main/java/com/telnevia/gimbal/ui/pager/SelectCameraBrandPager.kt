/*
 * Shows the supported camera brands as a two-column grid of logos and reports the tapped brand
 * back to the presenter. Brand numbers from presenter.getCameraBrandList are turned into drawable
 * ids in the same order. A tap's grid position is used to look up the brand number again, so both
 * lists must keep the same length and order.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ConfigureNetworkContract

/**
 * 选择相机品牌pager
 */
class SelectCameraBrandPager(context: Context, view: ConfigureNetworkContract.View, presenter: ConfigureNetworkContract.Presenter) : BaseConfigNetworkPager(context, R.layout.pager_select_camera_brand, view, presenter) {
    init {
        val cameraBrandList = presenter.getCameraBrandList()
        val resList = mutableListOf<Int>()
        // 品牌编号对应的图片资源
        cameraBrandList.forEach {
            // Exactly one drawable id is added per brand, even for an unknown number, which gets
            // 0. This keeps resList[i] paired with cameraBrandList[i].
            resList.add(
                    when(it) {
                        1 -> R.drawable.gopro
                        2 -> R.drawable.ricca
                        3 -> R.drawable.sony
                        4 -> R.drawable.panasonic
                        5 -> R.drawable.canon
                        6 -> R.drawable.sjcam
                        7 -> R.drawable.xiao_yi
                        else -> 0
                    }
            )
        }

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        val adapter = CameraBrandAdapter(resList)
        recyclerView.adapter = adapter
        // The position indexes the original brand list. For example, brands [3, 5] show the sony
        // logo at position 0, and tapping it requests brand 3.
        adapter.setOnItemClickListener { _, _, position ->
            presenter.getSupportCameraList(cameraBrandList[position])
        }
    }

    private inner class CameraBrandAdapter(data: MutableList<Int>) : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_camera_brand, data) {
        /**
         * Each cell gets a new rounded background with separate normal and pressed colors. The 8dp
         * corner radius is converted to pixels for the current screen.
         */
        override fun convert(helper: BaseViewHolder, item: Int) {
            val bgView = helper.getView<View>(R.id.bgView)
            val builder = SolidDrawableBuilder()
            builder.setNormalColor(Color.parseColor("#4C8D8D8D"))
            builder.setPressedColor(Color.parseColor("#388D8D8D"))
            builder.round(UiUtils.dp2pxF(8f))
            bgView.background = builder.build()
            helper.getView<ImageView>(R.id.iv).setImageResource(item)
        }
    }
}
