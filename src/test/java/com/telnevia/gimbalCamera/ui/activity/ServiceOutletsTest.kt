/*
 * Checks the service-outlets flow against the cloud files of the CloudScreens rule. The about
 * screen opens the official site and the outlets screen. That screen downloads the outlets file,
 * shows one row per outlet plus a spacer row, and turns phone and mail taps into dial and mailto
 * intents. The served file holds one list for simplified Chinese and another for other locales, so
 * the locale decides which list is shown. The other tests cover an empty cloud, which ends the
 * loading with no rows, and a download altered before it completes, which is dropped together with
 * its temporary file.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServiceOutletsTest {
    @get:Rule
    val cloud = CloudScreens()
    /**
     * A getter, so the saved copy's location under the help directory is resolved against the live
     * application on every access.
     */
    private val saved get() = File(MyApplication.instance.directoryManager.helpResDir, "service_outlets.json")

    /** The outlets file as the cloud serves it: [items] for simplified Chinese, [extraItems] else. */
    private fun serve(items: String, extraItems: String): File =
        File(cloud.folder.root, "cloud/files/$PRODUCT/SERVICECENTER/0/1/service_outlets.json").apply {
            // Parents are created first, because writeText fails when the directory is missing.
            parentFile!!.mkdirs()
            // total stays 1 whatever the lists hold. An empty items argument yields an empty
            // Chinese list.
            writeText("""{"total":1,"items":[$items],"extraItems":[$extraItems]}""")
        }

    /**
     * The served keys carry name, phone, workday, work time, time zone and mail, in that order.
     * For example, name goes under courseImage, as the first test's assertion reads back.
     */
    private fun outlet(name: String, phone: String, mail: String) =
        """{"courseImage":"$name","tutorialsEn":"$phone","userManualEn":"Mon-Fri","faqCn":"9:00-18:00","faqEn":"UTC+1","videoUrl":"$mail"}"""

    /** The rows the outlets screen shows once the list has come, with the spacer row last. */
    private fun rows(screen: ServiceOutletsActivity): List<View> {
        val lv = screen.findViewById<ListView>(R.id.lv)
        awaitMain { lv.adapter.count > 0 }
        // Every row is inflated through the adapter with no recycled view, so each call builds new
        // views for all positions.
        return (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aboutOpensTheSiteAndTheServedOutletsWhichDialAndMail() {
        // a copy saved before, whose MD5 is not the served file's: not shown
        saved.apply { parentFile!!.mkdirs() }.writeText("""{"extraItems":[${outlet("Stale", "0", "old@service.example")}]}""")
        // The served Chinese list has Shenzhen and the other list has Berlin, so this default
        // locale shows Berlin and not the stale saved outlet.
        serve(outlet("Shenzhen", "+86 1", "cn@service.example"), outlet("Berlin", "+49 30 1234", "berlin@service.example"))

        val about = cloud.start(AboutActivity::class.java)
        about.findViewById<View>(R.id.itemOfficial).performClick()
        assertEquals("http://www.vendor-intl.example/", shadowOf(about).nextStartedActivity.dataString)
        about.findViewById<View>(R.id.itemServiceOutlet).performClick()
        val screen = cloud.start(ServiceOutletsActivity::class.java, shadowOf(about).nextStartedActivity)

        val rows = rows(screen)
        // One outlet plus the spacer row gives two rows.
        assertEquals(2, rows.size)
        assertEquals(listOf("Berlin", "+49 30 1234", "Mon-Fri", "9:00-18:00", "UTC+1", "berlin@service.example"),
            listOf(R.id.tvName, R.id.tvPhone, R.id.tvWorkday, R.id.tvWorkTime, R.id.tvTimezone, R.id.tvEmail).map { rows[0].text(it) })
        // By the time rows exist, the loading dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        rows[0].findViewById<View>(R.id.tvPhone).performClick()
        // Tapping the phone dials rather than calls, with the number placed after tel: exactly as
        // served, spaces included.
        assertEquals(Intent.ACTION_DIAL to "tel:+49 30 1234", shadowOf(screen).nextStartedActivity.let { it.action to it.dataString })
        rows[0].findViewById<View>(R.id.tvEmail).performClick()
        assertEquals("mailto:berlin@service.example", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun noOutletsServedEndsTheLoadingWithAnEmptyList() {
        val screen = cloud.start(ServiceOutletsActivity::class.java)
        // With nothing served, no rows ever appear, so the test waits on the dialog closing
        // instead.
        awaitMain { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(0, screen.findViewById<ListView>(R.id.lv).adapter.count)
    }

    @Test
    fun aDownloadWhoseMd5DoesNotMatchIsNotUsed() {
        val served = serve("", outlet("Berlin", "+49 30 1234", "berlin@service.example"))
        // The temporary copy the screen downloads into, which the loops below watch.
        val temp = File(MyApplication.instance.cacheDir, "service_outlets.json.tmp")
        // Started only (no further lifecycle step runs the main looper), the main looper then steps one
        // task at a time until the download has begun; the downloaded copy is spoilt before the screen
        // hears that the download has completed.
        val looper = shadowOf(Looper.getMainLooper())
        val screen = Robolectric.buildActivity(ServiceOutletsActivity::class.java).create().start().also { cloud.screens += it }.get()
        val end = System.currentTimeMillis() + 10_000
        // Steps the main looper one task at a time, sleeping while it is idle, until the temporary
        // file appears or ten seconds pass.
        while (!temp.exists() && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        // Then waits until the download has written as many bytes as the served file holds.
        while (temp.length() < served.length() && System.currentTimeMillis() < end) Thread.sleep(5)
        // Berlin and Forged are both six letters, so the size stays the same while the content
        // changes. Only the MD5 comparison can then refuse the file.
        temp.writeText(served.readText().replace("Berlin", "Forged"))
        awaitMain { !ShadowDialog.getLatestDialog().isShowing }

        assertEquals(0, screen.findViewById<ListView>(R.id.lv).adapter.count)
        // After a mismatch, neither the saved copy nor the temporary one is left behind.
        assertFalse(saved.exists())
        assertFalse(temp.exists())
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun aChineseLocaleOpensTheDomesticSiteAndListsTheChineseOutlets() {
        // Under the zh-rCN qualifier the items list is shown instead of extraItems, so Shenzhen
        // comes first.
        serve(outlet("Shenzhen", "+86 1", "cn@service.example"), outlet("Berlin", "+49 30 1234", "berlin@service.example"))
        val about = cloud.start(AboutActivity::class.java)
        about.findViewById<View>(R.id.itemOfficial).performClick()
        assertEquals("http://www.vendor-cn.example/", shadowOf(about).nextStartedActivity.dataString)
        assertEquals("Shenzhen", rows(cloud.start(ServiceOutletsActivity::class.java))[0].text(R.id.tvName))
    }

    companion object {
        /**
         * The product segment of the served path that the outlets screen requests.
         */
        private const val PRODUCT = "any"
    }
}
