/*
 * Shows a rounded white dialog holding a single-choice list built from the given CheckableItem
 * list, with an optional title and divider above it. The inner adapter renders each row's text and
 * tints its selection icon gray unless the item is checked, while check() rewrites every item's
 * checked flag and refreshes the list. Construction, setting a title and a configuration change
 * while showing all recompute the dialog size through updateSize, which needs the adapter already
 * in place.
 */
package com.telnevia.basic.ui.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import cn.wandersnail.commons.base.entity.CheckableItem
import cn.wandersnail.commons.base.interfaces.IText
import cn.wandersnail.commons.helper.SolidDrawableBuilder
import cn.wandersnail.commons.util.UiUtils
import cn.wandersnail.widget.listview.BaseListAdapter
import cn.wandersnail.widget.listview.BaseViewHolder
import com.telnevia.basic.AppResources
import com.telnevia.basic.debug.AppUtils

/**
 * 单项选择的通用对话框
 *
 */
class SingleChoiceDialog<T: CheckableItem<out IText>>(activity: Activity, list: List<T>) : AutoDismissDialog(activity, AppResources.Layout.dialog_single_choice) {
    /**
     * Assigned in init before the first size calculation; updateSize relies on it to count rows.
     */
    private var adapter: ListAdapter? = null
    private var lv: ListView
    private var tvTitle: TextView
    private var divider: View

    /**
     * 更新选择项，单选
     */
    fun check(position: Int) {
        // Exactly one item ends up checked, the one at position; a position outside 0 until the
        // item count leaves every item unchecked.
        adapter?.items?.forEachIndexed { index, item ->
            item.isChecked = position == index
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Resizes only while the dialog is showing, so a rotation gets new width and height caps; a
     * hidden dialog is left as it is.
     */
    fun onConfigurationChanged() {
        if (isShowing) {
            updateSize()
        }
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        lv.onItemClickListener = listener
    }

    /**
     * A resId of 0 clears and hides the title and its divider; the size is recomputed because
     * titleHeight depends on whether the title text is empty.
     */
    fun setTitle(@StringRes resId: Int) {
        if (resId == 0) tvTitle.text = "" else tvTitle.setText(resId)
        tvTitle.visibility = if (resId == 0) View.GONE else View.VISIBLE
        divider.visibility = if (resId == 0) View.GONE else View.VISIBLE
        updateSize()
    }

    /**
     * An empty text hides the title and divider the same way a resId of 0 does.
     */
    fun setTitle(text: CharSequence) {
        tvTitle.text = text
        tvTitle.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        divider.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        updateSize()
    }

    private fun updateSize() {
        // Each row counts as 44dp; if dp2px(44f) returns 132px, five items give 660px. Throws when
        // the adapter has not been set yet.
        val listHeight = UiUtils.dp2px(44f) * (adapter?.count ?: throw NullPointerException())
        val titleHeight = if (tvTitle.text.isNotEmpty()) UiUtils.dp2px(50f) else 0
        // Width is 75% of the shorter screen side, so on a 1080x1920 screen it is 810px in either
        // orientation.
        val minSideLen = UiUtils.getDisplayScreenHeight().coerceAtMost(UiUtils.getDisplayScreenWidth())
        val maxWidth = minSideLen * 0.75
        // In portrait the height is capped at 70% of the screen height, for example 1344px of
        // 1920. In landscape it is capped at 90% of the screen height.
        val maxHeight = if (AppUtils.instance.isPortrait()) {
            UiUtils.getDisplayScreenHeight() * 0.7
        } else {
            UiUtils.getDisplayScreenHeight() * 0.9
        }
        // Height is the content height clipped to maxHeight: five rows (660px) plus a title (150px
        // at that density) on a 1920px portrait screen give 810px, under the 1344px cap, while
        // twenty rows would be cut to 1344px.
        setSize(maxWidth.toInt(), if (listHeight + titleHeight > maxHeight) maxHeight.toInt() else listHeight + titleHeight)
    }

    private inner class ListAdapter(context: Context, list: List<T>) : BaseListAdapter<T>(context, list) {
        override fun createViewHolder(position: Int): BaseViewHolder<T> {
            return object : BaseViewHolder<T> {
                private var tvValue: TextView? = null
                private var ivSelect: ImageView? = null
                private var divider: View? = null
                override fun createView(): View {
                    val v = View.inflate(context, AppResources.Layout.dialog_item_choice, null)
                    tvValue = v.findViewById(AppResources.Id.tvValue)
                    ivSelect = v.findViewById(AppResources.Id.ivSelect)
                    divider = v.findViewById(AppResources.Id.divider)

                    tvValue!!.setTextColor(ContextCompat.getColor(context, AppResources.Color2.text_color))

                    divider!!.setBackgroundColor(ContextCompat.getColor(context, AppResources.Color2.divider))
                    return v
                }

                /**
                 * Checked rows show the icon in its own colors; unchecked rows get a gray color
                 * filter.
                 */
                override fun onBind(item: T, position: Int) {
                    tvValue?.text = item.data?.text
                    if (item.isChecked) {
                        ivSelect?.clearColorFilter()
                    } else {
                        ivSelect?.setColorFilter(ContextCompat.getColor(context, AppResources.Color2.colorGray))
                    }
                    // The last row hides its divider but keeps its space, since INVISIBLE rather
                    // than GONE is used.
                    divider?.visibility = if (position == count - 1) View.INVISIBLE else View.VISIBLE
                }
            }
        }
    }

    /**
     * The title starts hidden, so the first updateSize counts only the list rows; the adapter has
     * to be created before that call.
     */
    init {
        lv = view.findViewById(AppResources.Id.lv)
        tvTitle = view.findViewById(AppResources.Id.tvTitle)
        divider = view.findViewById(AppResources.Id.divider)
        adapter = ListAdapter(activity, list)
        lv = view.findViewById(AppResources.Id.lv)
        tvTitle.text = ""
        tvTitle.visibility = View.GONE
        divider.visibility = View.GONE
        lv.adapter = adapter
        view.background = SolidDrawableBuilder().apply {
            setNormalColor(Color.WHITE)
            round(UiUtils.dp2pxF(10f))
        }.build()
        updateSize()
    }
}
