/*
 * Wraps a server response listing tutorial items. Each item has a type code and a parent id, so
 * items can be grouped under one another.
 */
package com.telnevia.data.remote.entity

class SkillTutorial : BaseResponse() {
    var result: List<Cell>? = null

    /**
     * Unlike the activity and feedback cells, this class defines no ordering, so a caller sorting
     * by iid must supply its own comparator.
     */
    class Cell {
        /**
         * ID，数值越大顺序越低
         */
        var iid = 0

        /**
         * 标题
         */
        var title: String? = null

        /**
         * 视频路径
         */
        var url: String? = null

        /**
         * 缩略图路径
         */
        var thumbnail: String? = null

        /**
         * 语言，标题、内容和描述的语言
         */
        var ilanguage = 0

        /**
         * 类型：1 技巧 2 节点
         */
        var itype = 0

        /**
         * 父ID
         */
        var pid = 0

        /**
         * 描述
         */
        var description: Any? = null
    }
}
