/*
 * Checks the update log list, its per-gimbal summary and the detail screen against records saved
 * through DataSourceFactory. The database persists across tests, so setUp clears the update
 * results and waits until loadAll returns nothing. record saves one UpdateResult keyed by its
 * start time, plus one UpdateLog for each category given. pages walks a screen's view pager for
 * its ListViews, which the tests read through their adapters. The first test covers listing,
 * rates, detail tabs, the info dialog and the zip export; the second checks that export needs
 * lines in both tabs.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.app.Activity
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.Done
import com.telnevia.data.awaitMain
import com.telnevia.data.loaded
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.gimbalCamera.R
import com.telnevia.jni.privateinfo.PrivateInfoLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class UpdateLogScreensTest {
    private val factory = DataSourceFactory()

    @Before
    fun setUp() {
        PrivateInfoLibrary.load()
        // the database outlives a test here, as the app's would a start: begin with no records
        val results = factory.getDataSource(UpdateResultDataSource::class.java)
        results.deleteAll()
        // The delete is not assumed done at once, so loadAll is polled until empty; only results
        // are cleared, not logs.
        awaitMain { (loaded<List<UpdateResult>> { results.loadAll(it) } as List<*>).isEmpty() }
    }

    /** An update as the firmware updater records it, with one log line in each category asked for. */
    private fun record(start: Long, result: Int, gimbal: String, firmware: String, vararg categories: Int) {
        val update = UpdateResult(start).also {
            it.result = result
            it.gimbal = gimbal
            // The address ends in the start time in seconds, so start 2000 gives EE:02, which the
            // info dialog later shows.
            it.deviceAddr = "AA:BB:CC:DD:EE:0${start / 1000}"
            it.infos = mutableMapOf("app" to "1.0.0", "firmwareType" to firmware, "phone" to "Pixel")
        }
        // Done waits for the save callback, and the test requires true before logs are added.
        assertEquals(true, Done().also { factory.getDataSource(UpdateResultDataSource::class.java).save(update, it) }.await())
        val logs = factory.getDataSource(UpdateLogDataSource::class.java)
        categories.forEach { logs.save(UpdateLog(it, start, start + it, UpdateLog.TYPE_NORMAL, "line $it of $start")) }
    }

    /** The lists that the screen's pages show, each as its rows' views. */
    private fun pages(screen: Activity): List<ListView> {
        val pager = screen.findViewById<ViewGroup>(R.id.viewPager)
        val lists = mutableListOf<ListView>()
        fun walk(v: View) {
            if (v is ListView) lists += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(pager)
        return lists
    }

    private fun ListView.row(i: Int) = adapter.getView(i, null, this)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun recordedUpdatesAreListedAndSummedAndOneOpensWithItsLogLines() {
        record(1_000, UpdateResult.RESULT_OK, "G1", "GIMBAL", 0, 1)
        record(2_000, UpdateResult.RESULT_FAILED, "G1", "GIMBAL", 0, 1)
        record(3_000, UpdateResult.RESULT_OK, "G1", "GIMBAL", 0)
        record(4_000, UpdateResult.RESULT_CANCELED, "G1", "KEYBOARD", 0)
        record(5_000, UpdateResult.RESULT_OK, "G2", "", 0)
        val screen = Robolectric.buildActivity(UpdateLogListActivity::class.java).setup().get()
        lateinit var list: ListView
        lateinit var summary: ListView
        awaitMain {
            val lists = pages(screen)
            // The list page is the empty one or the one whose first item is an UpdateResult, and
            // the other is the summary. Both are found again on each poll until five updates and
            // one summary row are in.
            list = lists.first { it.count == 0 || it.adapter.getItem(0) is UpdateResult }
            summary = lists.first { it !== list }
            list.count == 5 && summary.count == 1
        }
        val newest = list.row(0)
        // Row 0 is the newest update, start 5000, so its address ends in 05.
        assertEquals("G2【AA:BB:CC:DD:EE:05】", newest.text(R.id.tvGimbal))
        // Row 4 is the oldest, started at 1000 and OK, and row 3 the one started at 2000, which
        // failed.
        assertEquals(listOf("升级成功", "升级失败"), listOf(list.row(4), list.row(3)).map { it.text(R.id.tvResult) })

        // G1: three GIMBAL updates, one failed, and a cancelled KEYBOARD one; G2 has no firmware type
        val g1 = summary.row(0)
        assertEquals("G1", g1.text(R.id.tvGimbal))
        // GIMBAL has 2 of its 3 updates OK, shown as 66.67%, and the total shows the same figure.
        assertEquals("总成功率：66.67%", g1.text(R.id.tvTotalRate))
        // a row view that the list binds again shows each firmware once
        summary.adapter.getView(0, g1, summary)
        val table = g1.findViewById<TableLayout>(R.id.container)
        assertEquals(listOf("KEYBOARD" to "成功率：0%", "GIMBAL" to "成功率：66.67%"), (0 until table.childCount).map {
            val row = table.getChildAt(it) as TableRow
            (row.getChildAt(0) as TextView).text.toString() to (row.getChildAt(3) as TextView).text.toString()
        })

        // Position 3 is the failed update started at 2000, which has lines in categories 0 and 1.
        list.performItemClick(null, 3, 0)
        val detail = Robolectric.buildActivity(UpdateLogDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        lateinit var tabs: List<ListView>
        // Each detail tab must hold one line, and together the tabs cover both categories.
        awaitMain { tabs = pages(detail); tabs.size == 2 && tabs.all { it.count == 1 } }
        assertEquals(setOf("line 1 of 2000", "line 0 of 2000"), tabs.map { it.row(0).text(R.id.tvContent) }.toSet())

        shadowOf(detail).clickMenuItem(R.id.menuInfo)
        val info = ShadowDialog.getLatestDialog().window!!.decorView.findViewById<View>(android.R.id.content)
        val shown = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TableRow) shown += (v.getChildAt(0) as TextView).text.toString() + "=" + (v.getChildAt(1) as TextView).text
            else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(info)
        // Only four labelled rows are compared, and other rows in the dialog are ignored.
        assertEquals(listOf("手机=Pixel", "云台=G1", "蓝牙地址=AA:BB:CC:DD:EE:02", "升级结果=升级失败"), shown.filter { it.substringBefore('=') in setOf("手机", "云台", "蓝牙地址", "升级结果") })

        // export into the folder picked in the file selector, through the gimbal module
        shadowOf(detail).clickMenuItem(R.id.menuExport)
        val folder = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // Null picks the top folder of shared storage itself, which is where the zip must appear.
        pickInFileSelector(detail, null)
        awaitMain { ShadowToast.getTextOfLatestToast() == "导出成功" }
        val zip = folder.listFiles()!!.single { it.name.startsWith("G1_") && it.name.endsWith(".zip") }
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name.substringAfterLast('/') } }
        // Folders are stripped from entry names, and one entry must start with custom_ and one
        // with origin_.
        assertEquals(listOf("custom_", "origin_"), names.map { it.substringBefore('_') + "_" }.sorted())
    }

    @Test
    fun exportIsOfferedOnlyForAnUpdateWithLinesInBothTabs() {
        record(7_000, UpdateResult.RESULT_FAILED, "G1", "GIMBAL", 0)
        // startTime 7000 selects the failed update recorded above, which has a line in category 0
        // only.
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpdateLogDetailActivity::class.java).putExtra("startTime", 7_000L)
        val detail = Robolectric.buildActivity(UpdateLogDetailActivity::class.java, intent).setup().get()
        awaitMain { pages(detail).any { it.count == 1 } }
        shadowOf(detail).clickMenuItem(R.id.menuExport)
        // With only one tab holding lines, the export tap must start no file selector.
        assertNull(shadowOf(detail).peekNextStartedActivityForResult())
    }
}
