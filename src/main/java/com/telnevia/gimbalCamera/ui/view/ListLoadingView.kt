/*
 * Inflates a list layout into the given container and switches it among four mutually exclusive
 * states: loading indicator, list, load-failed panel and no-data panel. Each show method makes
 * exactly one of these views visible and the other three invisible, so a caller only calls the
 * method that matches the latest load outcome. The failed panel also serves as the retry target.
 */
package com.telnevia.gimbalCamera.ui.view

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.manfrotto.gimbal.R
import com.wang.avi.AVLoadingIndicatorView

class ListLoadingView (val container: ViewGroup){
    /**
     * With a non-null root, View.inflate attaches the layout to container and returns container
     * itself, so the lookups below search the whole container.
     */
    private val contentView: View =
        View.inflate(container.context, R.layout.layout_list_with_loading, container)
    private val indicator: AVLoadingIndicatorView = contentView.findViewById(com.telnevia.data.R.id.indicator)
    private val layoutLoadFailed: View = contentView.findViewById(R.id.layoutLoadFailed)
    private val layoutNoData = contentView.findViewById<View>(R.id.layoutNoData)
    val listView: ListView = contentView.findViewById(com.telnevia.data.R.id.lv)

    /**
     * The whole failed panel is the click target, not a separate button inside it.
     */
    fun setOnRetryClickListener(listener: View.OnClickListener) {
        layoutLoadFailed.setOnClickListener(listener)
    }

    fun showList() {
        // The indicator's animation is stopped before the view is hidden.
        indicator.hide()
        indicator.visibility = View.INVISIBLE
        listView.visibility = View.VISIBLE
        layoutNoData.visibility = View.INVISIBLE
        layoutLoadFailed.visibility = View.INVISIBLE
    }

    fun showLoadFailed() {
        indicator.hide()
        indicator.visibility = View.INVISIBLE
        layoutLoadFailed.visibility = View.VISIBLE
        layoutNoData.visibility = View.INVISIBLE
        listView.visibility = View.INVISIBLE
    }

    fun showLoading() {
        indicator.visibility = View.VISIBLE
        // The indicator is made visible before show() starts its animation.
        indicator.show()
        layoutNoData.visibility = View.INVISIBLE
        layoutLoadFailed.visibility = View.INVISIBLE
        listView.visibility = View.INVISIBLE
    }

    fun showNoData() {
        indicator.hide()
        indicator.visibility = View.INVISIBLE
        layoutLoadFailed.visibility = View.INVISIBLE
        listView.visibility = View.INVISIBLE
        layoutNoData.visibility = View.VISIBLE
    }
}
