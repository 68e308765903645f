/*
 * Covers the skill-related screens against a local cloud server. These are the skill tab's product
 * list, each product's tutorials, manual and FAQ, the capture skills, the tutorial route, the
 * activity centre, the PDF viewer's failure and retry, and the web page screen. Before each test
 * the cloud folder receives a product config, a two-page manual, a skills list and an activities
 * list; tests that need other data write over them. A later config counts as newer through its
 * rising version folder and modification time. Screens are built through Robolectric, kept for
 * destruction after the test, and their lists are awaited through await.
 */
package com.telnevia.gimbalCamera.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import cloud.CloudServer
import com.alibaba.android.arouter.launcher.ARouter
import com.github.barteksc.pdfviewer.PDFView
import com.manfrotto.gimbal.R
import com.telnevia.basic.widget.SimpleTitleBar
import com.telnevia.data.awaitMain
import com.telnevia.data.remote.entity.ActivityItem
import com.telnevia.data.remote.entity.ProductInfo
import com.telnevia.data.remote.entity.SkillTutorial
import com.telnevia.gimbalCamera.MyApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SkillScreensTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set in startCloud before each test and stopped in stopAll after it.
     */
    private lateinit var server: CloudServer
    private val app get() = MyApplication.instance
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * The same folder startCloud hands to the server, so files written here are what it serves.
     */
    private val cloud get() = File(folder.root, "cloud")

    @Before
    fun startCloud() {
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        // Only MGLITE's manual is served here. MGV2's manual address has no file until a test
        // writes one.
        val manual = "http://app.cloud.example/files/MGLITE/MANUAL/0/1/manual.pdf"
        serveConfig(product("MGLITE", "2", manual), product("MGV2", "1", "http://app.cloud.example/files/MGV2/MANUAL/0/1/manual.pdf"))
        serve("files/MGLITE/MANUAL/0/1/manual.pdf", pdf(2))
        // The entries with a product and itype 3 are tutorials, and those with itype 4 are capture
        // skills. Entries 4 and 5 differ only in ilanguage, and only entry 4 is expected in the
        // capture list.
        serve("skills.json", """[
            {"iid":1,"title":"Lite basics","url":"http://app.cloud.example/t/1","ilanguage":1,"itype":3,"product":"MGLITE"},
            {"iid":2,"title":"Lite panorama","url":"http://app.cloud.example/t/2","ilanguage":1,"itype":3,"product":"MGLITE"},
            {"iid":3,"title":"V2 basics","url":"http://app.cloud.example/t/3","ilanguage":1,"itype":3,"product":"MGV2"},
            {"iid":4,"title":"Night walk","url":"http://app.cloud.example/s/4","ilanguage":1,"itype":4},
            {"iid":5,"title":"Nachtgang","url":"http://app.cloud.example/s/5","ilanguage":0,"itype":4}]""")
        serve("activities.json", """[{"iid":1,"title":"Summer contest","url":"http://app.cloud.example/a/1","ilanguage":1}]""")
    }

    @After
    fun stopAll() {
        screens.forEach { it.destroy() }
        server.stop()
    }

    /**
     * Creates parent folders and overwrites any existing file, so a test can replace what
     * startCloud served.
     */
    private fun serve(path: String, text: String) = File(cloud, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /**
     * Counts the configs served, so each new one gets the next version folder.
     */
    private var configs = 0

    /** A new product config, newer than those served before. */
    private fun serveConfig(vararg products: String) = serve("files/any/PRODUCTCONF/0/${++configs}/products.json",
        """{"productconf":{"build":"2020-06-30 00:00:00","products":{"product":[${products.joinToString(",")}]}}}""")
        .also { File(cloud, "files/any/PRODUCTCONF/0/$configs/products.json").setLastModified(configs * 1000L) }

    /**
     * order and status_en are the fields the tests vary. en defaults to 1, which keeps the product
     * listed in the first test.
     */
    private fun product(name: String, order: String, manual: String, en: String = "1") = """{"name":"$name","status_cn":"1",
        "status_en":"$en","image":"","configure":{"android":"1"},"courseinfo":{"order":"$order","courseimage":"",
        "courseurl_cn":"","courseurl_en":"http://app.cloud.example/CM/api?action=7001&t=3&p=$name&l=1","usermanual_cn":"",
        "usermanual_en":"$manual","faq_cn":"","faq_en":"http://app.cloud.example/faq/$name.html"}}"""

    /** A PDF of blank pages, as its objects are written out. */
    private fun pdf(pages: Int) = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
            "2 0 obj<</Type/Pages/Count $pages/Kids[${(0 until pages).joinToString(" ") { "${it + 3} 0 R" }}]>>endobj\n" +
            (0 until pages).joinToString("") { "${it + 3} 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" } +
            "trailer<</Root 1 0 R>>\n%%EOF\n"

    /**
     * intent may be null, in which case the screen is started plainly.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /**
     * Consumes the next started intent. Because of the non-null return type, a missing start fails
     * right here.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun Activity.list() = findViewById<ListView>(R.id.lv)

    /**
     * A nullable lookup, so a layout without the view reads as not shown instead of throwing.
     */
    private fun Activity.shows(id: Int) = findViewById<View?>(id)?.visibility == View.VISIBLE

    private fun <T> Activity.await(count: Int): List<T> {
        // Waits until the list is visible and holds exactly count items. A list of any other size
        // keeps it waiting.
        awaitMain { shows(R.id.lv) && list().adapter.count == count }
        // The cast is unchecked, so a wrong T fails only where an element is used.
        @Suppress("UNCHECKED_CAST")
        return (0 until count).map { list().adapter.getItem(it) as T }
    }

    /**
     * Clicks by adapter position, with no view and an id of 0.
     */
    private fun Activity.click(position: Int) = list().performItemClick(null, position, 0)

    private fun skillTab(): HomeActivity = start(HomeActivity::class.java).apply {
        findViewById<View>(R.id.tabSkill).performClick()
        // Idles the main looper so the tab switch has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSkillTabListsTheServedProductsAndOneOpensItsManualTutorialsAndFaq() {
        val home = skillTab()
        // Listed by order, with 1 before 2, so MGV2 comes first; names appear in their display
        // form.
        assertEquals(listOf("MG V2", "MG Lite"), home.await<ProductInfo.Product>(2).map { it.name })
        home.click(1)
        val product = start(InstructionTutorialActivity::class.java, started(home))
        // Only MGLITE's two tutorials are listed, in the reverse of their served order.
        assertEquals(listOf("Lite panorama", "Lite basics"), product.await<SkillTutorial.Cell>(2).map { it.title })
        // Waits for startCloud's two-page manual to load into the viewer.
        awaitMain { product.findViewById<PDFView?>(R.id.pdfView)?.pageCount == 2 }
        product.findViewById<SimpleTitleBar>(R.id.titleBar).findViewById<View>(R.id.tvEnd).performClick()
        val faq = started(product)
        assertEquals(WebViewActivity::class.java.name, faq.component!!.className)
        // The FAQ title is the display name followed by " - FAQ".
        assertEquals("MG Lite - FAQ", faq.getStringExtra("title"))
        assertEquals("http://app.cloud.example/faq/MGLITE.html", faq.getStringExtra("url"))
    }

    @Test
    fun aProductHiddenByItsOrderOrNotOutInThisLocalesEditionIsNotListed() {
        // This config is newer than startCloud's. MGLITE with order -1 and MGV2 with status_en 0
        // drop out, leaving only the second MGLITE with order 3.
        serveConfig(product("MGLITE", "-1", "m"), product("MGV2", "1", "m", en = "0"), product("MGLITE", "3", "m"))
        assertEquals(1, skillTab().await<ProductInfo.Product>(1).size)
    }

    @Test
    fun offlineTheSkillTabShowsTheConfigCachedLastTimeOrTheFailureWithRetry() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the first load of the tab fails and shows the retry panel.
        connectivity.setActiveNetworkInfo(null)
        val home = skillTab()
        awaitMain { home.shows(R.id.layoutLoadFailed) }
        connectivity.setActiveNetworkInfo(network)
        home.findViewById<View>(R.id.layoutLoadFailed).performClick()
        // After the network is restored, tapping the panel loads both products.
        home.await<ProductInfo.Product>(2)
        connectivity.setActiveNetworkInfo(null)
        // Offline again, a new home still lists both products from the config the retry fetched.
        skillTab().await<ProductInfo.Product>(2)
    }

    @Test
    fun aManualThatFailsToDownloadOrIsNoPdfShowsTheErrorAndCanBeRetried() {
        val url = "http://app.cloud.example/files/MGV2/MANUAL/0/1/manual.pdf"
        // Nothing is served at url yet, so the first download fails.
        val path = File(folder.root, "manual.pdf").path
        val pdf = start(PdfViewActivity::class.java, Intent(app, PdfViewActivity::class.java)
            .putExtra("title", "MG V2").putExtra("path", path).putExtra("url", url))
        val failed = pdf.findViewById<View>(R.id.layoutLoadFail)
        awaitMain { failed.visibility == View.VISIBLE }
        val reload = pdf.findViewById<SimpleTitleBar>(R.id.titleBar).findViewById<View>(R.id.ivEnd)
        // An HTML page served at the address is not a PDF, so this retry fails too.
        serve("files/MGV2/MANUAL/0/1/manual.pdf", "<html>not found</html>")
        reload.performClick()
        awaitMain { failed.visibility == View.VISIBLE }
        serve("files/MGV2/MANUAL/0/1/manual.pdf", pdf(3))
        reload.performClick()
        awaitMain { pdf.findViewById<PDFView>(R.id.pdfView).pageCount == 3 }
        // After the load succeeds, the error panel and progress bar both end INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE to View.INVISIBLE, failed.visibility to pdf.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }

    @Test
    fun aProductWithoutAManualAddressOpensAScreenThatClosesAtOnce() {
        // An empty manual address for the only product.
        serveConfig(product("MGLITE", "1", ""))
        val home = skillTab()
        home.await<ProductInfo.Product>(1)
        home.click(0)
        // The tutorial screen is already finishing once setup returns.
        assertTrue(start(InstructionTutorialActivity::class.java, started(home)).isFinishing)
    }

    @Test
    fun theTutorialRouteWithAModelListsThatModelsTutorials() {
        // Navigating through the application context records the start on the application's shadow
        // rather than on an activity's.
        ARouter.getInstance().build("/app/activity/tutorial").withString("model", "MGV2").navigation(app)
        val tutorials = start(TutorialActivity::class.java, shadowOf(app).nextStartedActivity)
        // The model extra limits the list to MGV2's one tutorial.
        assertEquals(listOf("V2 basics"), tutorials.await<SkillTutorial.Cell>(1).map { it.title })
        tutorials.click(0)
        assertEquals("http://app.cloud.example/t/3", started(tutorials).getStringExtra("url"))
    }

    @Test
    fun captureSkillsFromTheSkillTabListWhatTheServerHoldsAndOpenAPage() {
        val home = skillTab()
        home.findViewById<SimpleTitleBar>(R.id.titleBar).findViewById<View>(R.id.tvEnd).performClick()
        val skills = start(CaptureSkillActivity::class.java, started(home))
        // Neither tutorials nor the entry with ilanguage 0 appear, leaving Night walk alone.
        assertEquals(listOf("Night walk"), skills.await<SkillTutorial.Cell>(1).map { it.title })
        skills.click(0)
        val page = started(skills)
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("http://app.cloud.example/s/4", page.getStringExtra("url"))
    }

    @Test
    fun theActivityCentreListsWhatTheServerHoldsAndOpensAPage() {
        val centre = start(ActivityCenterActivity::class.java)
        assertEquals(listOf("Summer contest"), centre.await<ActivityItem.Cell>(1).map { it.title })
        centre.click(0)
        assertEquals("http://app.cloud.example/a/1", started(centre).getStringExtra("url"))
    }

    @Test
    fun anEmptyListShowsNoData() {
        // Replaces the activities served in startCloud with an empty list.
        serve("activities.json", "[]")
        val centre = start(ActivityCenterActivity::class.java)
        awaitMain { centre.shows(R.id.layoutNoData) }
    }

    @Test
    fun theWebPageShowsItsTitleAndProgressReloadsAndGoesBackThroughItsHistory() {
        val web = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
            .putExtra("title", "FAQ").putExtra("url", "http://app.cloud.example/faq"))
        val titleBar = web.findViewById<SimpleTitleBar>(R.id.titleBar)
        assertEquals("FAQ", titleBar.findViewById<TextView>(R.id.tvTitle).text.toString())
        val view = shadowOf(web.findViewById<WebView>(R.id.webView))
        val progress = web.findViewById<ProgressBar>(R.id.progressBar)
        // The chrome client is driven by hand: a partial progress shows the bar with that value,
        // and 100 hides it.
        view.webChromeClient.onProgressChanged(web.findViewById(R.id.webView), 40)
        assertEquals(View.VISIBLE to 40, progress.visibility to progress.progress)
        view.webChromeClient.onProgressChanged(web.findViewById(R.id.webView), 100)
        assertEquals(View.INVISIBLE, progress.visibility)
        view.webViewClient.shouldOverrideUrlLoading(web.findViewById(R.id.webView), "http://app.cloud.example/faq/2")
        // The two history entries give the page somewhere to go back to.
        view.pushEntryToHistory("http://app.cloud.example/faq")
        view.pushEntryToHistory("http://app.cloud.example/faq/2")
        assertEquals("http://app.cloud.example/faq/2", view.lastLoadedUrl)
        titleBar.findViewById<View>(R.id.ivEnd).performClick()
        // The reload button leaves the last loaded address unchanged.
        assertEquals("http://app.cloud.example/faq/2", view.lastLoadedUrl)
        web.onBackPressed()
        // With history present, back steps back once within the page and keeps the screen open.
        assertEquals(1, view.goBackInvocations)
        assertFalse(web.isFinishing)
        // A fresh page with no history closes on back.
        val first = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "http://app.cloud.example/faq"))
        first.onBackPressed()
        assertTrue(first.isFinishing)
    }
}
