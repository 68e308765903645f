/*
 * Sets up ARouter at start-up, keeps the develop email and password given through its setters, and
 * checks a store page in the background for a newer version. checkGooglePlayVersion runs on an
 * RxJava io thread and only sets the flag that isNewVersionFound reads. Callers therefore poll
 * that flag and get no callback. Other classes reach the application through the companion's
 * instance.
 */
package com.telnevia.gimbalCamera

import cn.wandersnail.commons.util.SystemUtils
import cn.wandersnail.commons.util.VersionUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.BaseApplication
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup

class MyApplication : BaseApplication() {
    private var developEmail: String? = null
    private var developPassword: String? = null
    @Volatile
    private var newVersionFound = false
    fun isChannel(channel: String): Boolean {
        return "googlePlay" == channel
    }

    fun setDevelopEmail(developEmail: String?) {
        this.developEmail = developEmail
    }

    fun checkGooglePlayVersion(force: Boolean) {
        Schedulers.io().scheduleDirect {
            try {
                // Takes the siblings of the first element whose own text contains "Current
                // Version". If no element matches, get(0) throws, and the catch below leaves the
                // flag unchanged.
                val elements = Jsoup.connect("https://play.google.com/store/apps/details?id=com.manfrotto.gimbal&hl=en")
                        .timeout(5000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .getElementsContainingOwnText("Current Version").get(0).siblingElements()
                if (elements?.text() != null) {
                    val result = VersionUtils.compare(elements.text(),
                            "1.1.0", true)
                    // A positive result from comparing the page text with "1.1.0" sets the flag. A
                    // zero or negative result leaves the flag as it was.
                    if (result > 0) {
                        newVersionFound = true
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    fun setDevelopPassword(developPassword: String?) {
        this.developPassword = developPassword
    }

    /**
     * Returns the value last passed to setDevelopEmail, or null.
     */
    fun getDevelopEmail(): String? {
        return developEmail
    }

    /**
     * Returns the value last passed to setDevelopPassword, or null.
     */
    fun getDevelopPassword(): String? {
        return developPassword
    }

    val isNewVersionFound: Boolean
        get() = newVersionFound
    val isGooglePlay: Boolean
        get() = isChannel("googlePlay")

    override fun onCreate() {
        super.onCreate()
        ARouter.init(this)
        ARouter.getInstance().inject(this)
        if (SystemUtils.isRunInDebug(this)) {
            ARouter.openLog()    // 把所有日志打印到控制台
            ARouter.openDebug()     // 异地调试模式
        }
        // Runs on every process start. Its outcome only shows up later, through isNewVersionFound.
        checkGooglePlayVersion(false)
    }

    companion object {
        val instance: MyApplication
            /**
             * The cast throws ClassCastException if the registered application is not a
             * MyApplication.
             */
            @JvmName("instance") get() = BaseApplication.instance as MyApplication

        /**
         * The same application, for callers that ask for it with getInstance().
         */
        fun getInstance(): MyApplication = instance
    }
}
