/*
 * Collects device and string helpers: access to the default MMKV store and app resources, pattern
 * checks on strings, package and list lookups, and notch detection. getDisplayWidth and padToWidth
 * both rely on isCjkChar to measure text in columns, where wide characters take two. hasNotch
 * tries a chain of vendor-specific system probes in turn.
 */
package com.telnevia.basic.debug

import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import com.telnevia.basic.BaseApplication
import com.tencent.mmkv.MMKV
import kotlin.math.max

object DeviceUtils {
    /**
     * With JvmStatic, Java callers can call DeviceUtils.getMmkv() directly instead of going
     * through INSTANCE.
     */
    @JvmStatic
    fun getMmkv(): MMKV {
        return MMKV.defaultMMKV()
    }

    /**
     * The same store, for callers that read it as a property.
     */
    val mmkv: MMKV
        /**
         * The rename avoids a clash with getMmkv(). Both paths return the same default store.
         */
        @JvmName("mmkv") get() = getMmkv()

    fun getString(resId: Int): String {
        return BaseApplication.getInstance().getString(resId)
    }

    /**
     * [isEmailAddr] under the name some callers use.
     */
    fun isEmailAddress(s: String): Boolean = s.isEmailAddr()

    /**
     * 获取中英混排字符串的显示宽度
     */
    fun getDisplayWidth(s: String): Int {
        var width = 0
        for (i in s.indices) {
            val c = s[i]
            // "ab中" gives 1+1+2 = 4. A character outside the basic plane arrives as two surrogate
            // chars; these are not in the listed blocks, so it counts as 2.
            width += if (isCjkChar(c)) 2 else 1
        }
        return width
    }

    /**
     * 补全至指定显示宽度
     * @param s  字符串
     * @param total  显示宽度
     */
    fun padToWidth(s: String, total: Int): String {
        var res = s
        try {
            val length = getDisplayWidth(res)
            // The string is never truncated. "ab中" padded to 6 gains two spaces.
            if (length >= total) {
                return res
            }
            //补足长度
            val need = total - length
            for (i in 0 until need) {
                res += " "
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return res
    }
}

fun String.isEmailAddr(): Boolean {
    // The domain must end in 2–4 letters or digits after a dot or hyphen. Separators may not be
    // doubled or come first.
    return "^[A-Za-z\\d]+([-_.][A-Za-z\\d]+)*@([A-Za-z\\d]+[-.])+[A-Za-z\\d]{2,4}$".toRegex()
        .matches(this)
}

fun String.isPhoneNum(): Boolean {
    // Exactly eleven digits are required: a leading 1, then a digit from 3 to 9.
    return "^1[3456789]\\d{9}$".toRegex().matches(this)
}

fun Context.isAppInstalled(packageName: String): Boolean {
    val pinfo: MutableList<PackageInfo> =
        packageManager.getInstalledPackages(0);
    for (i in pinfo.indices) {
        if (pinfo[i].packageName.equals(packageName)) {
            return true
        }
    }
    return false
}

fun indexOfItem(items: Collection<String>?, value: String?): Int {
    // A null or empty value, a null collection, and a missing value all give 0. So with ["a","b"],
    // "b" gives 1 but "c" gives 0.
    return if (TextUtils.isEmpty(value)) 0 else max(items?.indexOf(value) ?: 0, 0)
}

/**
 * 是否包含刘海屏
 */
fun Context.hasNotch(): Boolean {
    // Each later probe runs only while the earlier ones found nothing. Any reflection failure
    // counts as no notch.
    var rect = false

    //华为
    try {
        val HwNotchSizeUtil =
            classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
        val get = HwNotchSizeUtil.getMethod("hasNotchInScreen")
        rect = get.invoke(HwNotchSizeUtil) as Boolean
    } catch (e: java.lang.Exception) {
    }

    //Oppo
    if (!rect) {
        rect = packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
    }

    //小米
    if (!rect) {
        rect = try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("getInt", String::class.java, Int::class.java)
            // This reads an integer system property through reflection, with a default of 0. Only
            // a value of 1 means a notch.
            get.invoke(null, "ro.miui.notch", 0) as Int == 1
        } catch (e: java.lang.Exception) {
            false
        }
    }


    //vivo
    if (!rect) {
        rect = try {
            val ftFeature = classLoader.loadClass("com.util.FtFeature")
            val method = ftFeature.getMethod("isFeatureSupport", Int::class.java)
            // A missing class or method, or a result that is not a Boolean, throws, and the catch
            // turns that into false.
            method.invoke(ftFeature, 0x00000020) as Boolean
        } catch (e: java.lang.Exception) {
            false
        }
    }
    return rect
}

fun isCjkChar(c: Char): Boolean {
    val block = Character.UnicodeBlock.of(c)
    return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT ||
            block == Character.UnicodeBlock.GENERAL_PUNCTUATION ||
            block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
            block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
            block == Character.UnicodeBlock.VERTICAL_FORMS
}
