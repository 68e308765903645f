/*
 * Hosts the firmware-upgrade log screen: a ViewPager with two pages, a per-record list and a
 * per-gimbal summary, switched by a MagicIndicator tab bar. One UpdateResultDataSource is created
 * with the activity and handed to both pagers, and each pager loads from it as soon as it is
 * constructed. The activity calls clear on that data source in onDestroy. setupPagers must run
 * after setContentView, because it reaches viewPager and magicIndicator through the synthetic
 * layout bindings.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.viewpager.BasePagerAdapter
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.local.source.UpdateResultDataSource
import com.manfrotto.gimbal.R
import kotlinx.android.synthetic.main.activity_update_log_list.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class UpdateLogListActivity:AppCompatActivity() {
    /**
     * Created once per activity instance and shared by both pagers, so both read from the same
     * source.
     */
    private val dataSource = DataSourceFactory().getDataSource(UpdateResultDataSource::class.java)

    private fun setupPagers(){
        //生成ViewPager的适配器
        val summaryPager = UpdateLogSummaryPager(this, dataSource)
        val listPager = UpdateLogListPager(this, dataSource)
        // Page order decides which title each page gets: index 0 is the list and index 1 the
        // summary, matching the order of titles below. The summary pager is constructed first, so
        // its load is requested before the list's.
        viewPager.adapter = BasePagerAdapter(
            arrayListOf(
                listPager,
                summaryPager
            )
        )
        val navigator = CommonNavigator(this)
        // Adjust mode lays the titles out to fill the indicator's width instead of scrolling.
        navigator.isAdjustMode = true
        val titles = arrayOf("记录","统计")
        navigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }
            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.lineHeight = UiUtils.dp2pxF(2f)
                indicator.setColors(Color.parseColor("#D81B60"))
                indicator.mode = LinePagerIndicator.MODE_WRAP_CONTENT
                return indicator
            }
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val view = ColorTransitionPagerTitleView(context)
                view.selectedColor = Color.parseColor("#D81B60")
                view.normalColor = Color.parseColor("#808080")
                view.text = titles[index]
                // Tapping a title jumps the pager to the page with the same index.
                view.setOnClickListener { viewPager.currentItem = index }
                return view
            }
        }
        magicIndicator.navigator = navigator
        // Binding forwards page scrolls and selections to the indicator, so the line and the title
        // colours follow swipes.
        ViewPagerHelper.bind(magicIndicator, viewPager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_log_list)
        title = "固件升级日志"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupPagers()
    }

    override fun onDestroy() {
        // Clear runs before super.onDestroy, when neither pager will request another load.
        dataSource.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // The action-bar up arrow behaves like the back key, and the super result is still
            // returned.
            android.R.id.home->onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
