/*
 * Lets the user build a timelapse path as a list of points. onePieceList always ends with an empty
 * placeholder row that acts as the add button; tapping it asks presenter.getCurrentAngle. addPoint
 * inserts a point before that placeholder. Views are built lazily on the first getContentView, and
 * addPoint dereferences lv with !!, so it needs that call first.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView

import cn.wandersnail.widget.viewpager.BasePagerAdapter

import com.telnevia.gimbal.R
import com.telnevia.gimbal.contract.TimelapsePathContact
import com.telnevia.gimbal.ui.adapter.TimelapsePathListAdapter

// 添加定点
class TimelapsePathAddPointPager(
    context: Context,
    presenter: TimelapsePathContact.Presenter
) : BasePagerAdapter.Pager {
    
    private val onePieceList = ArrayList<String>()
    private val adapter: TimelapsePathListAdapter
    private var lv: ListView? = null
    private var rootView: View = LayoutInflater.from(context).inflate(R.layout.pager_time_lapse_path_add_point, null)
    
    private val presenter: TimelapsePathContact.Presenter
    
    init {
        adapter = TimelapsePathListAdapter(context, onePieceList)
        this.presenter = presenter
    }
    
    private fun initViews() {
        val lv = rootView.findViewById<ListView>(R.id.lvGimbalTimeLapse)
        // This empty entry is the add-button row, and every later change keeps it last.
        onePieceList.add("")
        adapter.onDeleteListener = View.OnClickListener { v ->
            val position = v.tag as Int
            // The index comes from the delete button's tag. The same index is then sent to the
            // presenter, which only matches because real points occupy the leading slots.
            onePieceList.removeAt(position)
            adapter.notifyDataSetChanged()
            
            presenter.deletePoint(position)
        }
        lv.adapter = adapter
        lv.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            if (position == onePieceList.size - 1) { // 添加按钮
                presenter.getCurrentAngle()
            }
        }
        this.lv = lv
    }
    
    fun addPoint(str: String) {
        // Inserting at size - 1 keeps the placeholder last: ["A", ""] plus "B" becomes ["A", "B",
        // ""]. The list then scrolls to the add row.
        onePieceList.add(onePieceList.size - 1, str)
        adapter.notifyDataSetChanged()
        lv!!.setSelection(onePieceList.size - 1)
    }
    
    fun clearPoints() {
        // Clears the presenter's points too, then restores the lone placeholder row.
        presenter.clearPoints()
        onePieceList.clear()
        onePieceList.add("")
        adapter.notifyDataSetChanged()
    }
    
    override fun getContentView(): View {
        if (lv == null) {
            initViews()
        }
        return rootView
    }
    
    fun hasPointAdded(): Boolean {
        // The placeholder counts toward the size, so this needs at least two real points. A single
        // point gives size 2 and returns false.
        return onePieceList.size > 2
    }
}
