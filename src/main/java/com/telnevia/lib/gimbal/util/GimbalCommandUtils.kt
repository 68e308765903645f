/*
 * Stateless helpers for building and parsing gimbal command bytes: install-mode mapping per
 * device, number and byte conversion, command keys, command-prefix strings in the form "A5 5A 00
 * 08", and SHA-256 digests. Prefix strings are extended with appendHexArg and turned into bytes
 * with hexToBytes.
 */
package com.telnevia.lib.gimbal.util

import android.util.Log

import cn.wandersnail.commons.util.MathUtils

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.security.MessageDigest

/**
 * 指令工具
 */
object GimbalCommandUtils {
    /**
     * 转换安装方式
     */
    fun convertInstallMode(device: GimbalDevice, mode: Int): Int {
        var gimbal = Gimbal.instance
        val firmwareVersion = gimbal.getRealCache(device).getFirmwareVersion(Firmware.Type.GIMBAL)
        val versionCode = firmwareVersion?.versionCode() ?: 0
        return when {
            // Series 7 devices, and "G6 Plus" with gimbal firmware versionCode at least 1026, keep
            // the mode as given. Every other device swaps 2 and 3: for example, mode 3 on a
            // series-5 device returns 2. A missing firmware version counts as 0, so a "G6 Plus"
            // without a cached version also swaps.
            device.properties.series == 7 || (device.properties.model == "G6 Plus" && versionCode >= 1026) -> mode
            mode == 3 -> 2
            mode == 2 -> 3
            else -> mode
        }
    }

    /**
     * 写入数字
     */
    fun writeNumber(src: Number, bigEndian: Boolean, dest: ByteArray, offset: Int, length: Int): Int {
        // Returns the offset just past the written bytes so calls can be chained. For example,
        // offset 4 and length 2 return 6.
        System.arraycopy(MathUtils.numberToBytes(bigEndian, src.toLong(), length), 0, dest, offset, length)
        return offset + length
    }

    fun bytesToInt(bigEndian: Boolean, vararg bytes: Byte): Int {
        return MathUtils.bytesToNumber(bigEndian, Int::class.java, *bytes).toInt()
    }

    fun bytesToShort(bigEndian: Boolean, vararg bytes: Byte): Short {
        return MathUtils.bytesToNumber(bigEndian, Short::class.java, *bytes).toShort()
    }

    fun buildCommandKey(group: Int, cmd: Int, action: Int): String {
        // Action 0 maps to push, 1 and 3 to setParams, and any other value to getParams. For
        // example, (1, 2, 3) gives "1::2::setParams".
        val type = when (action) {
            0 -> "push"
            1, 3 -> "setParams"
            else -> "getParams"
        }
        return "$group::$cmd::$type"
    }

    fun remapCommandPrefix(cmdPrefix: String): String {
        // Only these four exact prefixes are rewritten, each changing its last byte. Any other
        // string, including ones with different spacing or case, is returned unchanged.
        return when (cmdPrefix) {
            "A5 5A 00 08" -> "A5 5A 00 06"
            "A5 5A 01 08" -> "A5 5A 01 06"
            "A5 5A 02 08" -> "A5 5A 02 06"
            "A5 5A 02 0D" -> "A5 5A 02 0E"
            else -> cmdPrefix
        }
    }

    fun appendHexArg(prefixCmd: String, arg: Int?): String {
        // Only the low byte of the argument is kept, and null counts as 0. The result is lowercase
        // and padded to two digits: 5 gives "05", 300 gives "2c" and null gives "00".
        val hex = Integer.toHexString((arg ?: 0) and 0xFF)
        return prefixCmd + " " + if (hex.length < 2) "0$hex" else hex
    }

    /**
     * 将字符串形式的一组16进制转成指定长度的字节数组
     *
     * @param hex 例："12 34 02"
     * @param length 需要的长度 3
     * @return 返回的数组：{0x12, 0x34, 0x02}
     */
    fun hexToBytes(hex: String, length: Int): ByteArray {
        val ret = ByteArray(length)
        try {
            // Repeated spaces collapse to one before splitting, so "12  34" still yields two
            // tokens.
            val str = hex.trim { it <= ' ' }.replace(" +".toRegex(), " ").split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            // Tokens beyond length are ignored. A missing or non-hex token throws, is logged, and
            // leaves that byte and all later ones at zero.
            for (i in ret.indices) {
                ret[i] = str[i].toInt(16).toByte()
            }
        } catch (e: Exception) {
            Gimbal.instance.logger.log(Log.ERROR, "格式错误:getCmdPrefix转换失败", e)
        }
        return ret
    }

    fun sha256(bytes: ByteArray): ByteArray {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes)
        } catch (e: Exception) {
            // Any failure, including an offset or length out of range in sha256Range, yields a
            // zeroed 32-byte array instead of throwing.
            return ByteArray(32)
        }
    }

    fun sha256Range(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        try {
            val array = bytes.copyOfRange(offset, offset + length)
            return MessageDigest.getInstance("SHA-256").digest(array)
        } catch (e: Exception) {
            return ByteArray(32)
        }
    }
}
