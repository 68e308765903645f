/*
 * Stand-in for MagicIndicator's indicator type (not served here): marks the selected title.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import android.view.View

interface IPagerIndicator {
    fun onPageSelected(title: View)
}
