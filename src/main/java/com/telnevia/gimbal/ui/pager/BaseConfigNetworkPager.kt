/*
 * Base page for the network-configuration pager. Its layout is inflated once at construction, and
 * that same view is returned on every getContentView call. The contract view and presenter are
 * kept for subclasses. onShow and onDismiss do nothing here and are hooks that subclasses
 * override.
 */
package com.telnevia.gimbal.ui.pager

import android.content.Context
import android.view.View

import androidx.annotation.LayoutRes

import cn.wandersnail.widget.viewpager.BasePagerAdapter

import com.telnevia.gimbal.contract.ConfigureNetworkContract

abstract class BaseConfigNetworkPager(
    context: Context, @LayoutRes resource: Int,
    val view: ConfigureNetworkContract.View,
    val presenter: ConfigureNetworkContract.Presenter
) : BasePagerAdapter.Pager {
    private val contentView = View.inflate(context, resource, null)

    override fun getContentView(): View {
        return contentView
    }

    open fun onShow() {

    }

    open fun onDismiss() {

    }
}
