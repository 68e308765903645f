/*
 * One log line of an upgrade session, recording its category, session start time, creation time,
 * message type and text.
 */
package com.telnevia.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "UpdateLog")
class UpdateLog(val category: Int, val startTime: Long, val createTime: Long, val type: Int, val content: String) {
    /**
     * category takes a CATEGORY_ value and type takes a TYPE_ value. The table itself accepts any
     * integer.
     */
    companion object {
        /**
         * 升级类别：原始
         */
        const val CATEGORY_ORIGIN = 0

        /**
         * 升级类别：自定义
         */
        const val CATEGORY_CUSTOM = 1

        /**
         * 通用日志
         */
        const val TYPE_NORMAL = 0

        /**
         * 写日志
         */
        const val TYPE_WRITE = 1

        /**
         * 读日志
         */
        const val TYPE_READ = 2

        /**
         * 警告
         */
        const val TYPE_WARN = 3

        /**
         * 错误
         */
        const val TYPE_ERROR = 4

        /**
         * 成功
         */
        const val TYPE_SUCCESS = 5

        /**
         * 调试
         */
        const val TYPE_DEBUG = 6
    }

    /**
     * Left at 0 before insert so that Room assigns the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0
}
