/*
 * Lists timelapse path entries as rows. Every row except the last shows its string as delay text,
 * with a delete button and connecting lines. The last row instead shows an add button and a delay
 * label. The delete listener comes from outside through onDeleteListener and is attached when a
 * row view is created. At bind time the row's position is put in the delete button's tag, so the
 * listener can tell which entry was clicked.
 */
package com.telnevia.gimbal.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder

import com.telnevia.gimbal.R

class TimelapsePathListAdapter(context: Context, list: List<String>) : BaseListAdapter<String>(context, list) {
    /**
     * This must be set before rows are created, because it is read only in createView.
     */
    var onDeleteListener: View.OnClickListener? = null

    override fun createViewHolder(position: Int): BaseViewHolder<String> {
        return object : BaseViewHolder<String> {
            var ivGimbalDeletePoints: ImageView? = null
            var ivGimbalAddPoints: ImageView? = null
            var tvGimbalDelayPoints: TextView? = null
            var tvGimbalDelay: TextView? = null
            var blueLine1:ImageView?=null
            var blueLine2:ImageView?=null
            var blueLine3:ImageView?=null
            override fun createView(): View {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.time_lapse_path_listview_item, null)
                ivGimbalDeletePoints = view.findViewById(R.id.ivGimbalDeletePoints)
                ivGimbalAddPoints = view.findViewById(R.id.ivGimbalAddPoints)
                tvGimbalDelayPoints = view.findViewById(R.id.tvGimbalDelayPoints)
                tvGimbalDelay = view.findViewById(R.id.tvGimbalDelay)
                blueLine1=view.findViewById(R.id.blueLine1)
                blueLine2=view.findViewById(R.id.blueLine2)
                blueLine3=view.findViewById(R.id.blueLine3)
                // The listener current at this moment is attached, so assigning onDeleteListener
                // later leaves rows that already exist unchanged.
                ivGimbalDeletePoints!!.setOnClickListener(onDeleteListener)
                return view
            }

            override fun onBind(item: String, position: Int) {
                //最后一个item
                if (position == items.size - 1) {
                    ivGimbalDeletePoints!!.visibility = View.GONE
                    tvGimbalDelayPoints!!.visibility = View.GONE
                    blueLine1!!.visibility = View.GONE
                    blueLine2!!.visibility = View.GONE
                    blueLine3!!.visibility = View.GONE
                    ivGimbalAddPoints!!.visibility = View.VISIBLE
                    tvGimbalDelay!!.visibility = View.VISIBLE
                } else {
                    // blueLine1 stays hidden in both branches, and only blueLine2 and blueLine3
                    // appear on ordinary rows.
                    blueLine1!!.visibility = View.GONE
                    blueLine2!!.visibility = View.VISIBLE
                    blueLine3!!.visibility = View.VISIBLE
                    ivGimbalDeletePoints!!.visibility = View.VISIBLE
                    tvGimbalDelayPoints!!.visibility = View.VISIBLE
                    ivGimbalAddPoints!!.visibility = View.GONE
                    tvGimbalDelay!!.visibility = View.GONE
                }
                // The text is set on every row, including the last one, where the view is hidden.
                tvGimbalDelayPoints!!.text = item
                // Each bind is logged at error level with its position.
                Logger.e("7488564149854615", "   position $position")
                // The delete listener reads this position from the clicked view's tag to find the
                // entry.
                ivGimbalDeletePoints!!.tag = position
            }
        }
    }
}
