/*
 * Wraps a firmware type with a version that is either an Int or any other object compared by its
 * string form. compareTo orders by runtime class first, then by value. versionName turns an Int
 * into a dotted string whose first digit sits before the dot.
 */
package com.telnevia.lib.gimbal.entity

import cn.wandersnail.commons.util.VersionUtils

class FirmwareVersion(val type: Firmware.Type, val version: Any) : Comparable<FirmwareVersion> {
    override fun compareTo(other: FirmwareVersion): Int {
        // When the runtime classes differ, the versions are ordered by runtime class name.
        if (version::class.java.name != other.version::class.java.name) {
            // For example, an Integer sorts before a String, because "java.lang.Integer" is less
            // than "java.lang.String".
            return version::class.java.name.compareTo(other.version::class.java.name)
        }
        return if (version is Int) {
            // This cast cannot fail, because the class names matched above.
            version.compareTo(other.version as Int)
        } else {
            VersionUtils.compare(version.toString(), other.version.toString(), true)
        }
    }

    /**
     * 版本对象是否为整型
     * @return true为整型
     */
    val isInt: Boolean
        get() = version is Int

    override fun toString(): String {
        return version.toString()
    }

    /**
     * 获取版本号，数据类型不是整型时返回-1
     */
    fun versionCode(): Int {
        return if (version is Int) {
            version
        } else {
            -1
        }
    }

    /**
     * 获取版本名称
     */
    fun versionName(): String {
        return if (version is Int) {
            // For these four types, values of 1000 or more drop their last digit, e.g. SONY 1234
            // becomes "123" and then "1.23".
            val str = if ((type == Firmware.Type.KEYBOARD
                || type == Firmware.Type.CANON
                || type == Firmware.Type.PANASONIC
                || type == Firmware.Type.SONY) && version >= 1000
            ) {
                (version / 10).toString()
            } else {
                // Pads to three digits, e.g. 5 becomes "005" and then "0.05", and 123 becomes
                // "1.23".
                if (version < 10) {
                    "00$version"
                } else if (version < 100) {
                    "0$version"
                } else {
                    version.toString()
                }
            }
            "${str.substring(0, 1)}.${str.substring(1)}"
        } else {
            version.toString()
        }
    }
}
