/*
 * Builds the record page of the upgrade log: a ListView with one row per UpdateResult, filled from
 * the data source during construction. The init block creates the list adapter and its row holder,
 * then hands RefreshCallback to loadAll, so the results either flow into the adapter or reveal the
 * empty-state text. It then attaches ItemClickListener, which opens UpdateLogDetailActivity for
 * the tapped record. The adapter is the shared state: the callback fills its items and the click
 * listener reads them by position.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.viewpager.BasePagerAdapter
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateResultDataSource
import com.manfrotto.gimbal.R
import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Locale

class UpdateLogListPager(activity: FragmentActivity, dataSource: UpdateResultDataSource) : BasePagerAdapter.Pager {
    /**
     * Inflated once when the pager is built, and getContentView returns this same view every time.
     */
    private val view = View.inflate(activity, R.layout.pager_update_result, null)
    override fun getContentView(): View = view

    private class RefreshCallback(
        private val adapter: BaseListAdapter<UpdateResult>,
        private val tvNoRecord: TextView
    ) :
        LoadCallback<List<UpdateResult>> {
        /**
         * Replaces the adapter's items with the loaded list; the empty-state text is not touched
         * on this path.
         */
        override fun onLoaded(data: List<UpdateResult>) {
            adapter.refresh(data)
        }

        override fun onDataNotAvailable() {
            // Shows the no-record text when the source reports nothing to load.
            tvNoRecord.visibility = View.VISIBLE
        }
    }

    private class ItemClickListener(
        private val activity: FragmentActivity,
        private val adapter: BaseListAdapter<UpdateResult>
    ) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val intent = Intent(activity, UpdateLogDetailActivity::class.java)
            // The detail screen identifies the record only by its startTime, passed under the key
            // "startTime". The position indexes adapter.items directly, since this pager adds no
            // header views to the list.
            intent.putExtra("startTime", adapter.items[position].startTime)
            activity.startActivity(intent)
        }
    }

    init {
        val lv: ListView = view.findViewById(R.id.lv)
        val tvNoRecord:TextView = view.findViewById(R.id.tvNoRecord)
        val adapter = object : BaseListAdapter<UpdateResult>(activity, mutableListOf()) {
            override fun createViewHolder(position: Int): BaseViewHolder<UpdateResult> {
                return object : InflatedViewHolder<UpdateResult>(activity, R.layout.item_update_record) {
                    private val tvStartTime: TextView = getView(R.id.tvStartTime)
                    private val tvResult: TextView = getView(R.id.tvResult)
                    private val tvApp: TextView = getView(R.id.tvApp)
                    private val tvGimbal: TextView = getView(R.id.tvGimbal)
                    private val tvFirmware: TextView = getView(R.id.tvFirmware)

                    override fun onBind(item: UpdateResult, position: Int) {
                        // A new formatter is made on each bind. The English locale keeps the
                        // digits in ASCII whatever the device language, and the pattern gives the
                        // date followed by 24-hour time.
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        tvStartTime.text = formatter.format(item.startTime)
                        // Result codes 0, 1 and 2 map to success, cancelled and failed, each with
                        // its own text colour.
                        when(item.result){
                            0->{
                                tvResult.setTextColor(Color.parseColor("#0BBF43"))
                                tvResult.text = "升级成功"
                            }
                            1->{
                                tvResult.setTextColor(Color.parseColor("#E8773A"))
                                tvResult.text = "升级取消"
                            }
                            2->{
                                tvResult.setTextColor(Color.parseColor("#FF1945"))
                                tvResult.text = "升级失败"
                            }
                        }
                        // A missing app or firmware-type entry in infos falls back to empty text.
                        tvApp.text = item.infos["app"] as String? ?: ""
                        // Shows the gimbal name followed by its device address in brackets.
                        tvGimbal.text = "${item.gimbal}【${item.deviceAddr}】"
                        tvFirmware.text = item.infos["firmwareType"] as String? ?: ""
                    }
                }
            }
        }
        lv.adapter = adapter
        // Loading starts as soon as the pager is built, before the click listener is attached.
        dataSource.loadAll(RefreshCallback(adapter, tvNoRecord))
        lv.onItemClickListener = ItemClickListener(activity, adapter)
    }
}
