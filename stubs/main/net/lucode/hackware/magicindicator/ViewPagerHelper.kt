/*
 * Stand-in for MagicIndicator's ViewPagerHelper (not served here): the indicator follows the
 * pager's selected page.
 */
package net.lucode.hackware.magicindicator

import androidx.viewpager.widget.ViewPager

object ViewPagerHelper {
    @JvmStatic
    fun bind(indicator: MagicIndicator, viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator.onPageSelected(position)
            }
        })
        indicator.onPageSelected(viewPager.currentItem)
    }
}
