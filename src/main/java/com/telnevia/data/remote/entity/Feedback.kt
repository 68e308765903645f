/*
 * Wraps a server response listing feedback entries. Parent and recipient ids let entries form
 * threads, and sorting orders them by operation time.
 */
package com.telnevia.data.remote.entity

class Feedback : BaseResponse() {
    var result: List<Cell>? = null

    class Cell : Comparable<Cell> {
        /**
         * 反馈id
         */
        var fid = 0

        /**
         * 类型
         */
        var type = 0
        /**
         * 父节点id
         */
        var parentFid = 0

        /**
         * 接收人id
         */
        var toId = 0
        var content: String? = null

        /**
         * 操作用户名
         */
        var operUser: String? = null

        /**
         * 操作时间
         */
        var operTime: Long = 0

        /**
         * 状态 0待审核，1已审核，-1禁用
         */
        var status = 0

        /**
         * 是否收藏 1表示是
         */
        var isgood = 0
        /**
         * Ascending by operTime, so sorting places the earliest entry first; for example, times
         * 200 and 100 end up as 100, 200.
         */
        override fun compareTo(other: Cell): Int {
            return operTime.compareTo(other.operTime)
        }

        /**
         * Accepts a nullable value for the favourite flag and stores 0 when it is absent, so
         * isgood never holds null.
         */
        fun setIsgood(value: Int?) {
            isgood = value ?: 0
        }
    }
}
