/*
 * Reuses the Wi-Fi list layout to let the user pick a camera model. init retitles the page and
 * disables its refresh view. setData, called once models are known, binds their names to the
 * ListView and passes the tapped model's cameraId to view.showWifiList.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView

import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder

import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.lib.gimbal.entity.CameraInfo

/**
 * 相机型号pager
 */
class SelectCameraModelPager(context: Context, view: ConfigureNetworkContract.View, presenter: ConfigureNetworkContract.Presenter) : BaseConfigNetworkPager(context, R.layout.pager_wifi_list, view, presenter) {
    init {
        contentView.findViewById<TextView>(R.id.tvTitle).setText(R.string.please_choose_your_camera_model)
        val refreshLayout = contentView.findViewById<View>(R.id.refreshLayout)
        // The refresh view is disabled here and again in setData, so the model list only changes
        // through setData.
        refreshLayout.isEnabled = false
    }
    
    fun setData(list: List<CameraInfo>) {
        val lv = contentView.findViewById<ListView>(R.id.lv)
        val refreshLayout = contentView.findViewById<View>(R.id.refreshLayout)
        refreshLayout.isEnabled = false
        // Each call builds a new adapter that replaces any earlier one. The click handler indexes
        // the same list object, so row i always maps to list[i].
        val adapter = object : BaseListAdapter<CameraInfo>(contentView.context, list) {
            override fun createViewHolder(position: Int): BaseViewHolder<CameraInfo> {
                return object : InflatedViewHolder<CameraInfo>(context, R.layout.item_config_net) {
                    override fun onBind(item: CameraInfo, position: Int) {
                        getView<TextView>(R.id.tvName).text = item.name
                    }
                }
            }
        }
        lv.adapter = adapter
        lv.setOnItemClickListener { _, _, position, _ ->
            view.showWifiList(list[position].cameraId)
        }
    }
}
