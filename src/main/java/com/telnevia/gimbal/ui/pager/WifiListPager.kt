/*
 * Lists the wifi networks a gimbal reports for one camera and lets the user pick one. getList
 * clears the list, shows loading, arms an 8 s hide timer and sends GetRequest(19, cameraId) to the
 * presenter's device. Replies reach ResponseObserver on the main thread: each id 19 reply adds one
 * SSID, as raw bytes, to the list shared with the adapter, and an id 36 reply ends loading at
 * once. The observer is registered in init and the timer runs on a main-looper handler, so
 * onDismiss must run to unregister and cancel them.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.RunOn
import cn.wandersnail.commons.poster.ThreadMode
import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.listview.PullRefreshLayout

import com.telnevia.gimbal.AppResources
import com.telnevia.gimbal.contract.ConfigureNetworkContract
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.event.GimbalEventObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GetRequest

/**
 * Wifi 列表
 */
internal class WifiListPager(
    context: Context,
    view: ConfigureNetworkContract.View,
    presenter: ConfigureNetworkContract.Presenter
) : BaseConfigNetworkPager(context, AppResources.layout.pager_wifi_list, view, presenter) {
    /**
     * Camera from the last getList call; pull-to-refresh reuses it, and it is passed along with a
     * tapped SSID.
     */
    private var cameraId = 0
    /**
     * Raw SSID bytes in arrival order; the same list instance backs listAdapter, so a change only
     * needs notifyDataSetChanged.
     */
    private val ssids = ArrayList<ByteArray>()
    private val handler = Handler(Looper.getMainLooper())
    private val eventObserver = ResponseObserver()
    private val listAdapter = WifiListAdapter(context, ssids)
    /**
     * A single shared instance, so removeCallbacks can cancel whichever delay is pending before a
     * new one is posted.
     */
    private val queryWifiListOverRunnable = HideLoadingRunnable(view)

    private inner class ResponseObserver : GimbalEventObserver {
        @Observe
        @RunOn(ThreadMode.MAIN)
        override fun onResponse(event: ResponseEvent) {
            // Failed results and respType 1 replies are dropped.
            if (event.result) {
                if (event.respType == 1) {
                    return
                }
                when (event.requestId) {
                    36 -> {
                        // WiFi 未打开，关闭loading
                        handler.removeCallbacks(queryWifiListOverRunnable)
                        ToastUtils.showShort(AppResources.GimbalResIds.gimbal_wifi_unopen)
                        view.hideLoading()
                    }
                    19 -> {
                        // On the first name, the 8 s timeout from getList is swapped for 2 s, so
                        // loading ends 2 s after results start; later names leave that timer
                        // alone.
                        if (ssids.isEmpty()) {
                            // 延迟隐藏loading
                            handler.removeCallbacks(queryWifiListOverRunnable)
                            handler.postDelayed(queryWifiListOverRunnable, 2000)
                        }
                        val data = event.data as ByteArray
                        var isRepeat = false
                        // Byte arrays compare by reference, so repeats are found with
                        // contentEquals against every stored name; a name that decodes to blank
                        // text skips this check.
                        if (String(data, Charsets.US_ASCII).trim().isNotEmpty()) {
                            for (item in ssids) {
                                if (item.contentEquals(data)) {
                                    isRepeat = true
                                    break
                                }
                            }
                        }
                        if (!isRepeat) {
                            ssids.add(data)
                            listAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    class WifiListAdapter(context: Context, data: MutableList<ByteArray>) :
        BaseListAdapter<ByteArray>(context, data) {
        /**
         * Each row decodes its SSID as US-ASCII, so bytes outside that range show as replacement
         * characters.
         */
        override fun createViewHolder(position: Int): BaseViewHolder<ByteArray> {
            return object : InflatedViewHolder<ByteArray>(context, AppResources.layout.item_config_net) {
                private val tvName = getView<TextView>(AppResources.id.tvName)
                override fun onBind(item: ByteArray, position: Int) {
                    tvName.text = String(item, Charsets.US_ASCII)
                }
            }
        }
    }

    init {
        // Registered once per pager, paired with the unregister in onDismiss.
        Gimbal.getInstance().registerObserver(eventObserver)

        val tvTitle = contentView.findViewById<TextView>(AppResources.id.tvTitle)
        tvTitle.setText(AppResources.GimbalResIds.please_select_the_wifi_to_connect)

        val lv = contentView.findViewById<ListView>(AppResources.id.lv)
        val refreshLayout = contentView.findViewById<PullRefreshLayout>(AppResources.id.refreshLayout)
        lv.adapter = listAdapter
        lv.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                view.showConnectWifi(ssids[position], cameraId)
            }
        // Refresh repeats the request for the remembered camera; the spinner is cleared after 500
        // ms whether or not replies have come.
        refreshLayout.setOnRefreshListener {
            getList(cameraId)
            refreshLayout.postDelayed({
                refreshLayout.isRefreshing = false
            }, 500)
        }
    }

    fun getList(cameraId: Int) {
        this.cameraId = cameraId
        val device = presenter.getDevice()
        // With no device nothing is sent and loading is not shown.
        if (device != null) {
            view.showLoading()
            // Clearing before the request keeps old names from being shown or matched as repeats
            // during the new scan.
            ssids.clear()
            listAdapter.notifyDataSetChanged()
            handler.removeCallbacks(queryWifiListOverRunnable)
            handler.postDelayed(queryWifiListOverRunnable, 8000)
            val builder = Gimbal.getInstance().getRequesterProvider(device).generalRequestBuilder
            builder.addRequest(GetRequest(19, cameraId))
            builder.buildAndExecGet()
        }
    }

    override fun onDismiss() {
        Gimbal.getInstance().unregisterObserver(eventObserver)
        handler.removeCallbacks(queryWifiListOverRunnable)
    }
}
