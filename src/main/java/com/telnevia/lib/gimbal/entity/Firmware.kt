/*
 * Describes one firmware image by type and Uri; the Uri's scheme decides whether it is a network
 * file, so getUrl yields text only for http, https or ftp, and getFile yields a File only for
 * anything else. It also keeps per-device-index flags on whether the image should be applied:
 * indexes default to needing the update, setNoNeedUpdateIndexes excludes some, and setToUpdateAll
 * drops every exclusion.
 */
package com.telnevia.lib.gimbal.entity

import android.content.Context
import android.net.Uri
import android.util.SparseBooleanArray
import cn.wandersnail.commons.util.FileUtils
import java.io.File

/**
 * 固件文件
 * @param type 固件文件类型
 * @param uri 固件的本地绝对路径，或网络请求下载地址
 */
class Firmware(val type: Type, val uri: Uri) {
    /**
     * 不需要升级的设备索引
     */
    private val noNeedUpdateIndexes = SparseBooleanArray()

    /**
     * 获取固件的文件
     */
    fun getFile(context: Context): File? {
        return if (isNetworkFile()) {
            null
        } else {
            FileUtils.getFileRealPath(context, uri)?.let { File(it) }
        }
    }

    /**
     * 获取地址
     */
    fun getUrl(): String? {
        return if (isNetworkFile()) {// 网络地址
            StringBuilder(uri.scheme + ":" + uri.schemeSpecificPart).apply {
                if (!uri.fragment.isNullOrEmpty()) {
                    append("#" + uri.fragment)
                }
            }.toString()
        } else {
            null
        }
    }

    /**
     * 是否需要升级
     */
    internal fun isNeedUpdate(index: Int): Boolean {
        // An index that was never marked falls back to true, so it needs updating.
        return noNeedUpdateIndexes.get(index, true)
    }

    /**
     * 是否为网络文件
     */
    fun isNetworkFile(): Boolean {
        return uri.scheme != null &&
                (uri.scheme.equals("http", ignoreCase = true)
                        || uri.scheme.equals("https", ignoreCase = true)
                        || uri.scheme.equals("ftp", ignoreCase = true))
    }

    /**
     * 设置不需要升级的设备索引
     * @param indexes 设备索引
     */
    fun setNoNeedUpdateIndexes(vararg indexes: Int) {
        indexes.forEach {
            // Only false is ever stored, and isNeedUpdate reads it as "skip this device".
            noNeedUpdateIndexes.put(it, false)
        }
    }

    /**
     * 设置全部升级
     */
    internal fun setToUpdateAll() {
        // Clearing restores the default of true for every index.
        noNeedUpdateIndexes.clear()
    }

    companion object{
        /**
         * 根据值解析类型
         * @param typeValue 类型值
         */
        fun parseType(typeValue: Int): Type? {
            Type.values().forEach {
                if (it.value == typeValue) {
                    return it
                }
            }
            // Returns null for values with no entry, such as 10.
            return null
        }
    }

    /**
     * 固件升级类型
     */
    enum class Type(val value: Int, val description: String, val descriptionCn: String = description) {
        GIMBAL(1, "Gimbal", "云台"),
        ICON_LIBRARY(2, "Icon Library", "图标集"),
        SONY(3, "SONY", "索尼"),
        PANASONIC(4, "Panasonic", "松下"),
        CANON(5, "Canon", "佳能"),
        BLUETOOTH(6, "Bluetooth", "蓝牙板"),
        KEYBOARD(7, "Keyboard", "按键板"),
        REMOTE(8, "Remote","遥控器"),
        /**
         * Without a third argument, descriptionCn equals description.
         */
        USB_HUB(9, "USB HUB"),
        DUAL_CHIP_GIMBAL(11, "Dual chip Gimbal", "双芯片云台"),
    }
}
