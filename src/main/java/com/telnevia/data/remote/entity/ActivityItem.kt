/*
 * Wraps a server response whose result holds activity entries. Each entry carries an id, a
 * language code, a title, a link, a thumbnail and a free-form description.
 */
package com.telnevia.data.remote.entity

class ActivityItem : BaseResponse() {
    var result: List<Cell>? = null

    class Cell : Comparable<Cell> {
        /**
         * ID，数值越大顺序越低
         */
        var iid = 0

        /**
         * 语言，标题和介绍的语言
         */
        var ilanguage = 0

        var title: String? = null
        var url: String? = null
        var thumbnail: String? = null
        var description: Any? = null
        /**
         * Orders entries by ascending iid, so sorting a list puts the smallest id first, in line
         * with the iid comment above.
         */
        override fun compareTo(other: Cell): Int {
            return iid.compareTo(other.iid)
        }
    }
}
