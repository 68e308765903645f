/*
 * Holds a total count plus main and extra help items, each with a course image, localized
 * tutorial, manual and FAQ links, a key, a title and a video URL.
 */
package com.telnevia.gimbalCamera.model.entity

class HelpProductList {
    /**
     * 总数
     */
    var total = 0
    var items: MutableList<HelpItem>? = null
    var extraItems: MutableList<HelpItem>? = null

    class HelpItem : Comparable<HelpItem> {
        var courseImage: String? = null
        var tutorialsCn: String? = null
        var tutorialsEn: String? = null
        var userManualCn: String? = null
        var userManualEn: String? = null
        var faqCn: String? = null
        var faqEn: String? = null
        var key: String? = null
        var order = 0
        var title: String? = null
        var videoUrl: String? = null

        /**
         * Items sort ascending by order, so lower values come first and equal orders compare as
         * equal.
         */
        override fun compareTo(other: HelpItem): Int {
            return order.compareTo(other.order)
        }
    }
}
