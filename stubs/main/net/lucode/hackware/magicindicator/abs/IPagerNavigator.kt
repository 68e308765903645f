/*
 * Stand-in for MagicIndicator's navigator type (not served here): what fills a MagicIndicator.
 */
package net.lucode.hackware.magicindicator.abs

interface IPagerNavigator {
    /** Builds its views once it is set on an indicator. */
    fun onAttachToMagicIndicator()

    fun onPageSelected(position: Int)
}
