/*
 * Builds the statistics page. It loads every UpdateResult, groups the records by gimbal and then
 * by firmware type, and shows each gimbal as one list row holding a table of per-firmware success
 * and failure counts with success rates. The load callback folds the records into GimbalSummary
 * and FirmwareSummary objects through getItem and getSubItem, which find a matching entry or
 * append a new one, and then refreshes the adapter. The view holder rebuilds its table rows on
 * every bind and works out the rates there, so the summaries carry only counts.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.viewpager.BasePagerAdapter
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateResultDataSource
import com.manfrotto.gimbal.R
import java.util.Locale

class UpdateLogSummaryPager(activity: FragmentActivity, dataSource: UpdateResultDataSource)
    : BasePagerAdapter.Pager {
    private val view = View.inflate(activity, R.layout.pager_update_result, null)
    override fun getContentView(): View = view

    init {
        val lv: ListView = view.findViewById(R.id.lv)
        val tvNoRecord:TextView = view.findViewById(R.id.tvNoRecord)
        val adapter = object : BaseListAdapter<GimbalSummary>(activity, mutableListOf()) {
            override fun createViewHolder(position: Int): BaseViewHolder<GimbalSummary> {
                return object : InflatedViewHolder<GimbalSummary>(activity, R.layout.item_update_summary) {
                    private val tvGimbal: TextView = getView(R.id.tvGimbal)
                    private val tvTotalRate: TextView = getView(R.id.tvTotalRate)
                    private val container:TableLayout = getView(R.id.container)
                    override fun onBind(item: GimbalSummary, i: Int) {
                        tvGimbal.text = item.gimbal
                        // Rows are rebuilt from scratch on every bind, so a recycled holder must
                        // drop the previous gimbal's rows first.
                        container.removeAllViews()
                        var totalSuccess = 0
                        var totalFailed = 0
                        for (firmware in item.firmwares) {
                            totalSuccess += firmware.successCount
                            totalFailed += firmware.failCount

                            val row = TableRow(activity)
                            val tvFirmwareType = TextView(activity)
                            // A width of 0 with a weight makes the row split its width by weight:
                            // 1, 1, 1 and 1.5 for type, success, fail and rate. The rate column
                            // therefore gets 1.5 of 4.5 parts.
                            tvFirmwareType.layoutParams = TableRow.LayoutParams(
                                0,
                                UiUtils.dp2px(24f),
                                1f
                            )
                            tvFirmwareType.setText(firmware.firmwareType)
                            tvFirmwareType.setTextColor(Color.BLACK)
                            tvFirmwareType.gravity = Gravity.CENTER_VERTICAL
                            val tvSuccess = TextView(activity)
                            tvSuccess.textSize = 12f
                            tvSuccess.layoutParams = TableRow.LayoutParams(
                                0,
                                UiUtils.dp2px(24f),
                                1f
                            )
                            tvSuccess.setText("成功：${firmware.successCount}")
                            tvSuccess.setTextColor(Color.GRAY)
                            tvSuccess.gravity = Gravity.CENTER_VERTICAL
                            val tvFail = TextView(activity)
                            tvFail.textSize = 12f
                            tvFail.layoutParams = TableRow.LayoutParams(
                                0,
                                UiUtils.dp2px(24f),
                                1f,
                            )
                            tvFail.setText("失败：${firmware.failCount}")
                            tvFail.setTextColor(Color.GRAY)
                            tvFail.gravity = Gravity.CENTER_VERTICAL
                            val tvPercent = TextView(activity)
                            tvPercent.textSize = 12f
                            tvPercent.layoutParams = TableRow.LayoutParams(
                                0,
                                UiUtils.dp2px(24f),
                                1.5f,
                            )
                            // No successes gives 0, which also avoids dividing by zero when both
                            // counts are 0. No failures gives 100. Otherwise the rate has two
                            // decimals: for example, 3 successes and 1 failure give 300/4 = 75.00.
                            val percent = if (firmware.successCount == 0)
                                "0"
                            else if(firmware.failCount == 0)
                                "100"
                            else
                                "%.2f".format(Locale.ENGLISH, firmware.successCount * 100f / (firmware.successCount+firmware.failCount))

                            tvPercent.setText("成功率：${percent}%")
                            tvPercent.setTextColor(Color.GRAY)
                            tvPercent.gravity = Gravity.CENTER_VERTICAL

                            row.addView(tvFirmwareType)
                            row.addView(tvSuccess)
                            row.addView(tvFail)
                            row.addView(tvPercent)

                            container.addView(row)
                        }
                        // The gimbal total applies the same rules to the summed counts: firmware
                        // rows of 3/1 and 2/0 give 5 successes and 1 failure, so 500/6 = 83.33.
                        val totalPercent = if (totalSuccess == 0)
                            "0"
                        else if(totalFailed == 0)
                            "100"
                        else
                            "%.2f".format(Locale.ENGLISH, totalSuccess * 100f / (totalSuccess+totalFailed))
                        tvTotalRate.text = "总成功率：${totalPercent}%"
                    }

                }
            }
        }
        lv.adapter = adapter
        // Grouping happens inside the callback, so the list stays empty until the source delivers
        // data.
        dataSource.loadAll(object :LoadCallback<List<UpdateResult>>{
            override fun onLoaded(data: List<UpdateResult>) {
                val gimbals = ArrayList<GimbalSummary>()
                for(record in data){
                    // Records whose firmware type is missing or empty are skipped entirely, so a
                    // gimbal whose records all lack it gets no row.
                    val firmwareType = record.infos["firmwareType"] as String? ?: ""
                    if(firmwareType.isNotEmpty()){
                        val subItem = getItem(gimbals, record.gimbal)
                        // A new GimbalSummary starts with an empty name, so the name is set at
                        // once. Without this, the next lookup for the same gimbal would not match
                        // it and would append a duplicate.
                        subItem.gimbal = record.gimbal
                        val firmware = getSubItem(subItem.firmwares, firmwareType)
                        firmware.firmwareType = firmwareType
                        // Only RESULT_OK and RESULT_FAILED are counted. Any other result still
                        // creates the gimbal and firmware entries but adds to neither count.
                        if(record.result == UpdateResult.RESULT_OK){
                            firmware.successCount++
                        }
                        if(record.result == UpdateResult.RESULT_FAILED){
                            firmware.failCount++
                        }
                    }
                }
                // Gimbals, and the firmware types under each one, appear in the order they are
                // first met in data.
                adapter.refresh(gimbals)
            }

            override fun onDataNotAvailable() {
                tvNoRecord.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Searches the list by gimbal name. When no match exists, it appends a new blank summary to
     * gimbals and returns it, so the caller must fill in the name.
     */
    private fun getItem(gimbals: ArrayList<GimbalSummary>, gimbal: String) =
        gimbals.find { it.gimbal == gimbal } ?: GimbalSummary().also {
            gimbals.add(it)
        }
    /**
     * Does the same find-or-append for firmware types within one gimbal; the caller sets
     * firmwareType on a new entry.
     */
    private fun getSubItem(firmwares: ArrayList<FirmwareSummary>, firmwareType: String) =
        firmwares.find { it.firmwareType == firmwareType } ?: FirmwareSummary().also {
            firmwares.add(it)
        }

    /**
     * A per-gimbal group, built only by the load callback; firmwares holds one entry for each
     * distinct firmware type.
     */
    class GimbalSummary{
        var gimbal = ""
        var firmwares = ArrayList<FirmwareSummary>()
    }

    /**
     * Counts for one firmware type on one gimbal; the success rate is worked out at bind time and
     * is not stored here.
     */
    class FirmwareSummary{
        var firmwareType = ""
        var successCount = 0
        var failCount = 0
    }
}
