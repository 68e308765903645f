/*
 * Answers device orientation and default-locale questions and converts between second counts and
 * clock-style strings. Each member reads the application's resources or Locale.getDefault() at
 * call time and keeps no state, so the calls can be made in any order.
 */
package com.telnevia.basic.debug

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import com.telnevia.basic.BaseApplication
import java.util.Locale

object AppUtils {
    /**
     * Callers reach the helpers through this as well, and read the three checks below as
     * properties.
     */
    val instance get() = this

    /**
     * The JvmName is needed because the property's default getter would share the JVM signature of
     * the isPortrait() function; the other two properties rename their getters for the same
     * reason.
     */
    val isPortrait: Boolean
        @JvmName("isPortraitValue") get() = isPortrait()

    val isSimplifiedChineseLocale: Boolean
        @JvmName("isSimplifiedChineseLocaleValue") get() = isSimplifiedChineseLocale()

    val isTraditionalChinese: Boolean
        @JvmName("isTraditionalChineseValue") get() = isTraditionalChinese()

    fun isPortrait(): Boolean {
        // Landscape and undefined orientations both give false.
        val newConfig: Configuration = BaseApplication.getInstance().resources.configuration
        return newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * 格式化秒数为 时:分:秒
     * @param seconds 秒数
     */
    fun formatHms(seconds: Int): String {
        // Hours are not capped: 3725 gives "01:02:05" and 360000 gives "100:00:00".
        val hour = seconds / 3600
        val minute = seconds % 3600 / 60
        val second = seconds % 60
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second)
    }

    fun formatDuration(durationSeconds: Int): String {
        // The hour field is dropped below one hour: 125 gives "2:05", while 3725 gives "1:02:05"
        // with padded minutes.
        return if (durationSeconds / 3600 <= 0) String.format(
            Locale.US,
            "%d:%02d",
            durationSeconds / 60,
            durationSeconds % 60
        ) else String.format(
            Locale.US,
            "%d:%02d:%02d",
            durationSeconds / 3600,
            durationSeconds % 3600 / 60,
            durationSeconds % 60
        )
    }

    /**
     * 打开应用市场
     * @param context 上下文
     */
    fun openMarket(context: Context) {
        try {
            // If that package has no launch intent the result is null, and any exception from
            // starting the activity is caught and ignored, so the call then does nothing visible.
            val intent = context.packageManager.getLaunchIntentForPackage("com.android.vending")
            intent?.data = Uri.parse("market://details?id=" + context.packageName)
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * 解析时长字符串
     *
     * @param duration "01:01:00"
     * @return 秒数 3660
     */
    fun parseDuration(duration: String): Int {
        // The regex must match the whole string, and each field takes one or two digits. So
        // "1:2:3" gives 3723, while "01:01" and "100:00:00" fall through to 0.
        if (Regex("\\d{1,2}:\\d{1,2}:\\d{1,2}").matches(duration)) {
            val strings: List<String> = duration.split(":")
            val hours = strings[0].toInt()
            val minutes = strings[1].toInt()
            val seconds = strings[2].toInt()
            return hours * 3600 + minutes * 60 + seconds
        }
        return 0
    }

    /**
     * 是否为中文区域
     *
     * @return `true`表示是，`false`表示不是
     */
    fun isChineseLocale(): Boolean {
        // Only the language is compared, so Chinese with any country, or with none, counts.
        return Locale.CHINESE.language == Locale.getDefault().language
    }


    /**
     * 是否为繁体中文
     */
    fun isTraditionalChinese(): Boolean {
        // Any Chinese locale that is not the exact simplified language and country pair counts
        // here, including a bare Chinese locale with no country.
        return isChineseLocale() && !isSimplifiedChineseLocale()
    }

    /**
     * 是否为简体中文
     */
    fun isSimplifiedChineseLocale(): Boolean {
        return Locale.SIMPLIFIED_CHINESE.language == Locale.getDefault().language && Locale.SIMPLIFIED_CHINESE.country == Locale.getDefault().country
    }
}
