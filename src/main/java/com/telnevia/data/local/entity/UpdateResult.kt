/*
 * Room row summarizing one firmware upgrade, keyed by its start time, with extra details kept in a
 * string map.
 */
package com.telnevia.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "UpdateResult")
class UpdateResult(@PrimaryKey val startTime: Long) {
    // 固件类型
    var firmwareType = 0
    // 升级结果
    var result = 0
    // 云台名称
    var gimbal = ""
    // 设备地址
    var deviceAddr = ""
    /**
     * Stored as a single JSON text column through DataConverter.
     */
    var infos = mutableMapOf<String, String>()

    companion object {
        const val RESULT_OK = 0
        const val RESULT_CANCELED = 1
        const val RESULT_FAILED = 2
    }
}
