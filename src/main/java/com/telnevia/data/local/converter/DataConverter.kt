/*
 * Room type converters that store Date as epoch milliseconds and Boolean as 1 or 0. String maps
 * are stored as JSON text.
 */
package com.telnevia.data.local.converter

import androidx.room.TypeConverter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.parser.Feature
import java.util.Date
import java.util.LinkedHashMap

class DataConverter {
    @TypeConverter
    fun toDate(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun toBoolean(b: Int?): Boolean {
        // Null and any value other than 1 read as false.
        return b == 1
    }

    @TypeConverter
    fun toBit(b: Boolean): Int {
        return if (b) 1 else 0
    }

    @TypeConverter
    @Suppress("UNCHECKED_CAST")
    fun toStringMap(json: String): MutableMap<String, String> {
        // OrderedField keeps keys in their JSON order, so a map saved with keys a then b loads
        // back with a before b.
        return JSON.parseObject(json, LinkedHashMap::class.java, Feature.OrderedField) as MutableMap<String, String>
    }

    @TypeConverter
    fun toJsonString(map: MutableMap<String, String>): String {
        return JSONObject(map as Map<String, Any>).toString()
    }
}
