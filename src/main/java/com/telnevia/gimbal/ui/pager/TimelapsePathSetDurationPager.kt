/*
 * Lets the user choose a timelapse duration on a scale. getCells builds a table of labels and
 * minute values. initViews, run lazily on the first getContentView, gives that table's size and
 * labels to the ScaleSelector. Its select callback stores the chosen cell's value in duration.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.widget.viewpager.BasePagerAdapter

import com.telnevia.basic.widget.ScaleSelector
import com.telnevia.gimbal.R

// 持续时间
class TimelapsePathSetDurationPager(
    context: Context
) : BasePagerAdapter.Pager {
    
    /**
     * Changes only through the select callback or reset.
     */
    var duration: Int = 1     // 持续时间，分钟为单位
        private set
    private var scaleSelector: ScaleSelector? = null
    private var rootView: View = LayoutInflater.from(context).inflate(R.layout.pager_time_lapse_set_duration, null)
    private var cells: ArrayList<ScaleCell>? = null
    
    private fun getCells(): ArrayList<ScaleCell> {
        val cells = ArrayList<ScaleCell>()
        // Trace of the loop: -1 to 9 add one cell each, with blank labels for -1 and 0. Next come
        // 10 to 50 in steps of 10, because i += 9 is followed by i++. Then 60, 120, 180 and 240
        // add cells labelled 1h to 4h. Finally 300 adds "5h" plus two blank cells. That makes 23
        // cells, and the loop exits at 301.
        var i = -1
        while (i <= 300) {
            if (-1 <= i && 10 > i) {
                cells.add(ScaleCell(if (i > 0) "" + i + "min" else "", i))
            } else if (10 <= i && 60 > i) {
                cells.add(ScaleCell("" + i + "min", i))
                i += 10 - 1
            } else if (60 <= i && 300 > i) {
                cells.add(ScaleCell("" + i / 60 + "h", i))
                i += 60 - 1
            } else if (i == 300) {
                cells.add(ScaleCell("" + i / 60 + "h", i))
                // Both blank trailing cells also carry the value 300.
                cells.add(ScaleCell("", i))
                cells.add(ScaleCell("", i))
            }
            i++
        }
        return cells
    }
    
    private fun initViews() {
        scaleSelector = rootView.findViewById<ScaleSelector>(R.id.scaleSelectorGimbal)
        cells = getCells()
        scaleSelector!!.labelFormatter = object : ScaleSelector.LabelFormatter {
            override fun format(index: Int): String {
                Logger.e("a2019",  " 9999999999  cells!![position].label =    " + cells!![index].label + " ")
                return cells!![index].label
            }
        }
        // The scale count equals the cell count, so every selector index is a valid index into
        // cells.
        scaleSelector!!.totalScales = cells!!.size
        scaleSelector!!.disableScaleColor = 0xFF5D5D5D.toInt()
        scaleSelector!!.normalTextColor = Color.WHITE
        scaleSelector!!.normalTextSize = 10f
        scaleSelector!!.selectedTextSize = 16f
        scaleSelector!!.normalScaleHeight = 5f
        scaleSelector!!.selectedScaleHeight = 8f
        scaleSelector!!.onSelectCallback = object : ScaleSelector.OnSelectCallback {
            override fun onSelect(position: Int) {
                // For example, index 16 is the "1h" cell, so duration becomes 60.
                duration = cells!![position].value
            }
        }
    }
    
    override fun getContentView(): View {
        if (scaleSelector == null) {
            initViews()
        }
        return rootView
    }
    
    private data class ScaleCell(val label: String, val value: Int)
    
    fun reset() {
        /**
         * Only the field is reset. The selector's position is left where it was.
         */
        duration = 1
    }
}
