/*
 * Shows the detailed logs of one firmware upgrade session. The session is picked by a start time
 * passed in the launching intent. onCreate reads that time, then initViews loads the session's
 * logs into two swipeable tabs and loadDetail builds a result table. The table is kept in a dialog
 * opened from the menu. The same start time is given to the gimbal module when the user exports
 * logs to a directory chosen with FileSelector. Both data sources are cleared in onDestroy.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.wandersnail.commons.util.ToastUtils
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.fileselector.FileSelector
import cn.wandersnail.fileselector.OnFileSelectListener
import cn.wandersnail.widget.dialog.DefaultAlertDialog
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder
import cn.wandersnail.widget.viewpager.BasePagerAdapter

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.ui.dialog.LoadDialog
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.R
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.router.gimbal.IGimbalModule

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.jvm.JvmField

import kotlinx.android.synthetic.main.activity_update_log_detail.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class UpdateLogDetailActivity : AppCompatActivity() {
    /**
     * Both data sources are created when the activity is constructed and cleared in onDestroy.
     */
    private val updateLogDataSource = DataSourceFactory().getDataSource(UpdateLogDataSource::class.java)
    private val updateResultDataSource = DataSourceFactory().getDataSource(UpdateResultDataSource::class.java)
    private val fileSelector = FileSelector()
    /**
     * Stays null until loadDetail gets a result, so until then the info menu item does nothing.
     */
    private var resultDialog: DefaultAlertDialog? = null
    /**
     * The log-load callback fills this list with category 0 entries and rawPager is built from it.
     */
    private val rawLogs = ArrayList<UpdateLog>()
    /**
     * The log-load callback fills this list with category 1 entries; entries of any other category
     * go into neither list.
     */
    private val upgradeLogs = ArrayList<UpdateLog>()
    /**
     * Holds the intent extra under START_TIME_KEY, or 0 when the extra is missing. It is the key
     * for the log load, the result load and the export.
     */
    private var startTime: Long = 0
    private var loadDialog: LoadDialog? = null

    /**
     * Filled by ARouter injection in onCreate; while it is null, choosing an export directory has
     * no effect.
     */
    @JvmField
    @Autowired
    var gimbalModule: IGimbalModule? = null

    /**
     * Builds one tab page: a ListView bound to a list adapter over the given logs.
     */
    inner class Pager(list: List<UpdateLog>) : BasePagerAdapter.Pager {
        val adapter = object : BaseListAdapter<UpdateLog>(this@UpdateLogDetailActivity, list) {
            override fun createViewHolder(viewType: Int): BaseViewHolder<UpdateLog> {
                return object : InflatedViewHolder<UpdateLog>(this@UpdateLogDetailActivity, com.manfrotto.gimbal.R.layout.item_log_detail) {
                    private val tvTime: TextView = getView(com.manfrotto.gimbal.R.id.tvWorkTime)
                    private val tvContent: TextView = getView(R.id.tvContent)

                    override fun onBind(item: UpdateLog, position: Int) {
                        // Prints the entry time down to milliseconds followed by ">", for example
                        // "14:03:07.125>".
                        tvTime.text = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(item.createTime) + ">"
                        // Text color depends on the log type
                        tvContent.setTextColor(
                                when (item.type) {
                                    // Literals such as 0xFF588DFF exceed Int.MAX_VALUE, so Kotlin
                                    // types them as Long. toInt() keeps the low 32 bits as the
                                    // ARGB color with full alpha. Types 2 and 5 share a color, and
                                    // any type not listed gets the else color.
                                    1 -> 0xFF588DFF.toInt()
                                    2, 5 -> 0xFF0BBF43.toInt()
                                    3 -> Color.parseColor("#E8773A")
                                    4 -> Color.parseColor("#FF1945")
                                    6 -> 0xFF30A3CD.toInt()
                                    else -> Color.parseColor("#404040")
                                }
                        )
                        tvContent.text = item.content
                    }
                }
            }
        }

        override fun getContentView(): View {
            val view = ListView(this@UpdateLogDetailActivity)
            view.let {
                // ColorDrawable(0) is fully transparent, so the list draws no row dividers and no
                // press highlight.
                it.divider = ColorDrawable(0)
                it.dividerHeight = 0
                it.selector = ColorDrawable(0)
                it.overScrollMode = View.OVER_SCROLL_NEVER
                it.adapter = adapter
                // -1 is MATCH_PARENT for both width and height, so the list fills the page.
                it.layoutParams = AbsListView.LayoutParams(-1, -1)
                it.isFastScrollEnabled = true
            }
            return view
        }
    }

    /**
     * Turns known info keys into the labels shown in the result table; any other key is shown as
     * it is.
     */
    private fun translateKey(key: String): String {
        return when (key) {
            "app" -> "App"
            "firmwareType" -> "目标固件"
            "resendCount" -> "重发计数"
            "upgradeMode" -> "升级方式"
            "btVer" -> "蓝牙板版本"
            "gimbalVer" -> "云台版本"
            "keyboardVer" -> "按键板版本"
            "usbhubVer" -> "USBHUB版本"
            "iconLibVer" -> "图标集版本"
            "timeConsuming" -> "耗时"
            "phone" -> "手机"
            "gimbal" -> "云台"
            else -> key
        }
    }

    /**
     * Loads the upgrade result stored under id (the start time) and turns it into a key/value
     * table held by resultDialog. The dialog is not shown here. When no data is available,
     * resultDialog stays null.
     */
    private fun loadDetail(id: Long) {
        updateResultDataSource.load(id, object : LoadCallback<UpdateResult> {
            private fun addRow(key: String, value: String, tableLayout: TableLayout) {
                val row = TableRow(this@UpdateLogDetailActivity)
                val tvKey = TextView(this@UpdateLogDetailActivity).apply {
                    // Width 0 with weights 1.2 and 2 splits each row by weight. The key gets
                    // 1.2/3.2 = 37.5% of the width and the value gets 62.5%, both 26dp tall.
                    layoutParams = TableRow.LayoutParams(0, UiUtils.dp2px(26f), 1.2f)
                    text = translateKey(key)
                    setTextColor(Color.BLACK)
                    gravity = Gravity.CENTER_VERTICAL
                }
                val tvValue = TextView(this@UpdateLogDetailActivity).apply {
                    layoutParams = TableRow.LayoutParams(0, UiUtils.dp2px(26f), 2f)
                    text = value
                    setTextColor(Color.GRAY)
                    gravity = Gravity.CENTER_VERTICAL
                }
                row.addView(tvKey)
                row.addView(tvValue)
                tableLayout.addView(row)
            }

            override fun onDataNotAvailable() {}

            override fun onLoaded(data: UpdateResult) {
                val tableLayout = TableLayout(this@UpdateLogDetailActivity)
                // Rows follow the iteration order of infos. The gimbal and Bluetooth-address rows
                // are placed right after the "phone" row, and they only appear if infos contains
                // that key.
                for ((key, value) in data.infos) {
                    addRow(key, value, tableLayout)
                    if (key == "phone") {
                        addRow("云台", data.gimbal, tableLayout)
                        addRow("蓝牙地址", data.deviceAddr, tableLayout)
                    }
                }
                val result = data.result
                // A result of 0 means success and 1 means cancelled; any other value is shown as a
                // failure.
                addRow("升级结果", when (result) {
                    0 -> "升级成功"
                    1 -> "升级取消"
                    else -> "升级失败"
                }, tableLayout)
                // Only built here. The dialog is shown when the info menu item is tapped.
                resultDialog = DefaultAlertDialog(this@UpdateLogDetailActivity).setTitle("升级信息")
                        .setContentView(tableLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        .setPositiveButton("确定", null)
            }

        })
    }

    private fun initViews() {
        loadDialog = LoadDialog(this)
        fileSelector.selectionMode = 1
        fileSelector.setThemeColor(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorPrimaryDark))
        fileSelector.title = "选择导出目录"
        // Called with the directory the user chose. It shows the load dialog and exports logs from
        // startTime into the first selected path. The callback hides the load dialog and reports
        // success only when its argument is non-null.
        fileSelector.setOnFileSelectListener(object : OnFileSelectListener {
            override fun onFileSelect(resultCode: Int, paths: MutableList<String>?) {
                gimbalModule?.let {
                    loadDialog!!.show()
                    it.exportFirmwareUpgradeLogs(startTime, File(paths!![0]).absolutePath) {
                        loadDialog!!.dismiss()
                        ToastUtils.showShort(if (it != null) "导出成功" else "导出失败")
                    }
                }
            }

        })
        // The upgrade pager goes first so that page 0 matches the first name in tabNames.
        val upgradePager = Pager(upgradeLogs)
        val rawPager = Pager(rawLogs)
        viewPager.adapter = BasePagerAdapter(arrayListOf(upgradePager, rawPager))
        // Sorts the loaded logs by category into the two lists. Both adapters are notified after
        // each log is added, so the pages stay current as the lists grow.
        updateLogDataSource.load(startTime, object : LoadCallback<List<UpdateLog>> {
            override fun onLoaded(data: List<UpdateLog>) {
                for (log in data) {
                    if (log.category == 0) {
                        rawLogs.add(log)
                    } else if (log.category == 1) {
                        upgradeLogs.add(log)
                    }
                    upgradePager.adapter.notifyDataSetChanged()
                    rawPager.adapter.notifyDataSetChanged()
                }
            }

            override fun onDataNotAvailable() {

            }

        })
        // Adjust mode spreads the two titles evenly across the indicator width.
        val commonNavigator = CommonNavigator(this)
        commonNavigator.isAdjustMode = true
        val tabNames = listOf("升级日志", "原始数据")
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            // Must match the two pagers given to viewPager, or titles and pages would no longer
            // line up.
            override fun getCount(): Int {
                return tabNames.size
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.lineHeight = UiUtils.dp2pxF(2f)
                indicator.setColors(Color.parseColor("#D81B60"))
                // MODE_WRAP_CONTENT makes the underline as wide as the title text instead of the
                // whole tab.
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                return indicator
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val pagerTitleView = ColorTransitionPagerTitleView(context)
                pagerTitleView.selectedColor = Color.parseColor("#D81B60")
                pagerTitleView.normalColor = Color.parseColor("#808080")
                pagerTitleView.text = tabNames[index]
                // Tapping a title moves the pager to that page.
                pagerTitleView.setOnClickListener {
                    viewPager.currentItem = index
                }
                return pagerTitleView
            }
        }
        magicIndicator.navigator = commonNavigator
        // Links the indicator to the pager so that swiping moves the underline and the title
        // colors.
        ViewPagerHelper.bind(magicIndicator, viewPager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to FileSelector, which started its picker from the export menu item
        // with request code 0.
        fileSelector.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come first so gimbalModule is set before initViews adds the export
        // listener.
        ARouter.getInstance().inject(this)
        // startTime must be read before initViews and loadDetail, because both use it as the query
        // key.
        startTime = intent.getLongExtra(START_TIME_KEY, 0)
        title = "详细升级日志"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The layout must be inflated before initViews, which uses viewPager and magicIndicator
        // from it.
        setContentView(com.manfrotto.gimbal.R.layout.activity_update_log_detail)
        initViews()
        loadDetail(startTime)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.manfrotto.gimbal.R.menu.log_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        updateLogDataSource.clear()
        updateResultDataSource.clear()
        super.onDestroy()
    }

    /**
     * Export opens the directory picker only when both log lists have entries, and the item is
     * handled either way. Info shows resultDialog if it exists. Home goes back and then still
     * falls through to the super call.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            com.manfrotto.gimbal.R.id.menuExport -> {
                if (rawLogs.isNotEmpty() && upgradeLogs.isNotEmpty()) {
                    fileSelector.select(this, 0)
                }
                return true
            }
            com.manfrotto.gimbal.R.id.menuInfo -> {
                resultDialog?.show()
                return true
            }
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Callers put the session's start time, a Long, under this key when launching the
         * activity.
         */
        const val START_TIME_KEY = "startTime"
    }
}
