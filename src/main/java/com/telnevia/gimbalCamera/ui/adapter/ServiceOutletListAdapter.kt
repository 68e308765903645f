/*
 * Renders HelpProductList.HelpItem entries as contact rows with a name, phone, workday, hours,
 * timezone and email, plus a blank spacer row for entries whose courseImage is empty.
 * getItemViewType picks the row kind for each position, and createViewHolder builds the matching
 * holder. onBind fills the texts and stores the item in tvName's tag. The click listeners read
 * that tag back, so tapping the phone or email acts on whichever item was bound to the row last.
 */
package com.telnevia.gimbalCamera.ui.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import cn.wandersnail.widget.listview.InflatedViewHolder

import com.telnevia.gimbalCamera.model.entity.HelpProductList
import com.manfrotto.gimbal.R

class ServiceOutletListAdapter (context: Context) : BaseListAdapter<HelpProductList.HelpItem>(context) {

    override fun createViewHolder(position: Int): BaseViewHolder<HelpProductList.HelpItem> {
        // Type 0 means courseImage is non-empty and gets the inflated contact layout. Type 1 gets
        // the spacer. For example, an item with courseImage "" returns 1 and shows as blank space.
        return if (getItemViewType(position) == 0) {
            object : InflatedViewHolder<HelpProductList.HelpItem>(context, R.layout.item_service_outlet) {
                private val tvName: TextView = getView(R.id.tvName) as TextView
                private val tvPhone: TextView = getView(R.id.tvPhone) as TextView
                private val tvWorkday: TextView = getView(R.id.tvWorkday) as TextView
                private val tvWorkTime: TextView = getView(R.id.tvWorkTime) as TextView
                private val tvTimezone: TextView = getView(R.id.tvTimezone) as TextView
                private val tvEmail: TextView = getView(R.id.tvEmail) as TextView

                override fun createView(): View {
                    // The listener is attached once, when the view is created, and not on every
                    // bind. It finds the current item through the tag that onBind sets, then opens
                    // the dialer prefilled with that item's tutorialsEn value.
                    tvPhone.setOnClickListener {
                        val item = tvName.getTag() as HelpProductList.HelpItem
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:" + item.tutorialsEn)
                        context.startActivity(intent)
                    }

                    tvEmail.setOnClickListener {
                        val item: HelpProductList.HelpItem = tvName.tag as HelpProductList.HelpItem

                        // A null videoUrl makes the tap do nothing. Otherwise the address goes
                        // both into the mailto: URI and into the EXTRA_EMAIL array.
                        item.videoUrl?.let {
                            val data = Uri.parse("mailto:$it")
                            val addrs = arrayOf(it)
                            val intent = Intent(Intent.ACTION_SENDTO, data)
                            intent.putExtra(Intent.EXTRA_EMAIL, addrs)
                            context.startActivity(intent)
                        }
                    }

                    return super.createView()
                }

                override fun onBind(item: HelpProductList.HelpItem, position: Int) {
                    tvName.text = item.courseImage
                    tvPhone.text = item.tutorialsEn
                    tvWorkday.text = item.userManualEn
                    tvWorkTime.text = item.faqCn
                    tvTimezone.text = item.faqEn
                    tvEmail.text = item.videoUrl
                    // The tag is reassigned on every bind, so a recycled row's listeners follow
                    // the new item.
                    tvName.tag = item
                }
            }
        } else {
            // Spacer row for entries without a name
            object : BaseViewHolder<HelpProductList.HelpItem> {
                /**
                 * The spacer is an empty View, full width and 30dp high. Its onBind has nothing to
                 * fill.
                 */
                override fun createView(): View {
                    val view = View(context)
                    view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp2px(30f))
                    return view
                }

                override fun onBind(item: HelpProductList.HelpItem, position: Int) {
                }
            }
        }
    }

    /**
     * The count must cover the values 0 and 1 returned below, so the list recycles each holder
     * only for rows of the same kind.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        val item: HelpProductList.HelpItem = getItem(position)
        // TextUtils.isEmpty treats both null and "" as empty.
        return if (TextUtils.isEmpty(item.courseImage)) 1 else 0
    }
}
