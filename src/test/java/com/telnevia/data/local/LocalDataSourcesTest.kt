/*
 * Runs the app's local data sources under Robolectric and checks what they store and read back.
 * Each test gets a data source from a DataSourceFactory, writes through save(), waits for the
 * callback with Done, and then reads with loaded(). Both helpers pump the main looper until the
 * answer arrives. A load that finds nothing gives NONE, so the tests tell "no row" apart from a
 * row.
 */
package com.telnevia.data.local

import com.telnevia.basic.BaseApplication
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.Done
import com.telnevia.data.NONE
import com.telnevia.data.awaitMain
import com.telnevia.data.loaded
import com.telnevia.data.local.entity.SmsCodeRecord
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.entity.Wifi
import com.telnevia.data.local.source.SmsCodeRecordDataSource
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.data.local.source.WifiDataSource
import com.telnevia.jni.privateinfo.PrivateInfoLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class LocalDataSourcesTest {
    /**
     * One factory per test instance; each test asks it for the source type it needs.
     */
    private val factory = DataSourceFactory()

    @Before
    fun loadNativeLibrary() {
        // Runs before every test, so each test's data-source calls come after the load.
        PrivateInfoLibrary.load()
    }

    @Test
    fun wifiPasswordIsSavedReplacedAndReadBack() {
        val source = factory.getDataSource(WifiDataSource::class.java)
        // Two saves under the same SSID: the second must replace the first, so the later load
        // returns "secret" and not "old".
        assertEquals(true, Done().also { source.save(Wifi("cam-ssid", "old"), it) }.await())
        assertEquals(true, Done().also { source.save(Wifi("cam-ssid", "secret"), it) }.await())

        assertEquals("secret", (loaded<Wifi> { source.load("cam-ssid", it) } as Wifi).password)
        // An SSID that was never saved has to reach onDataNotAvailable, which loaded() reports as
        // NONE.
        assertSame(NONE, loaded<Wifi> { source.load("other-ssid", it) })
    }

    @Test
    fun smsCodeRecordKeepsTheLastSendTimePerPhone() {
        val source = factory.getDataSource(SmsCodeRecordDataSource::class.java)
        // The timestamps 1000 and 2000 go to one phone number, so the record is expected to keep
        // only the later send time.
        assertEquals(true, Done().also { source.save(SmsCodeRecord("5550100", 1000L), it) }.await())
        assertEquals(true, Done().also { source.save(SmsCodeRecord("5550100", 2000L), it) }.await())

        assertEquals(2000L, (loaded<SmsCodeRecord> { source.load("5550100", it) } as SmsCodeRecord).timestamp)
        assertSame(NONE, loaded<SmsCodeRecord> { source.load("5550199", it) })
    }

    @Test
    fun updateResultsAndTheirLogLinesAreSavedListedAndLoaded() {
        val results = factory.getDataSource(UpdateResultDataSource::class.java)
        val logs = factory.getDataSource(UpdateLogDataSource::class.java)
        // Two runs, at start times 10 and 20: the first is marked RESULT_OK and the second
        // RESULT_FAILED, so the listing order can be checked against the result codes.
        for (start in listOf(10L, 20L)) {
            val result = UpdateResult(start).apply {
                deviceAddr = "AA:BB"
                result = if (start == 10L) UpdateResult.RESULT_OK else UpdateResult.RESULT_FAILED
                infos = mutableMapOf("from" to "1.0", "to" to "1.1")
            }
            assertEquals(true, Done().also { results.save(result, it) }.await())
            // This save takes no callback, so nothing here shows when the row is written.
            logs.save(UpdateLog(UpdateLog.CATEGORY_ORIGIN, start, start + 1, UpdateLog.TYPE_WRITE, "block $start"))
        }

        // save() writes later on an io thread
        awaitMain { (loaded<List<Long>> { logs.loadAllRecords(it) } as? List<*>)?.size == 2 }
        // Start times come back newest first: 20 before 10.
        assertEquals(listOf(20L, 10L), loaded<List<Long>> { logs.loadAllRecords(it) })
        val lines = loaded<List<UpdateLog>> { logs.load(10L, it) } as List<*>
        assertEquals("block 10", (lines.single() as UpdateLog).content)
        // A start time with no log lines gives NONE and not an empty list.
        assertSame(NONE, loaded<List<UpdateLog>> { logs.load(99L, it) })

        val listed = loaded<List<UpdateResult>> { results.loadByDeviceAddr("AA:BB", it) } as List<*>
        val newestFirst = listed.map { it as UpdateResult }
        // The listing for one device address is also newest first, which puts the RESULT_OK run
        // (start 10) at index 1.
        assertEquals(listOf(20L, 10L), newestFirst.map { it.startTime })
        assertEquals(listOf(UpdateResult.RESULT_FAILED, UpdateResult.RESULT_OK), newestFirst.map { it.result })
        // The infos map must survive the round trip with both entries.
        assertEquals(mapOf("from" to "1.0", "to" to "1.1"), newestFirst[1].infos)
    }

    @Test
    fun aSecondResultWithTheSameStartTimeReplacesTheFirst() {
        val results = factory.getDataSource(UpdateResultDataSource::class.java)
        // Both results use start time 30; the load afterwards expects the second one's
        // RESULT_FAILED, so a save with an existing start time replaces the row.
        assertEquals(true, Done().also { results.save(UpdateResult(30L).apply { result = UpdateResult.RESULT_CANCELED }, it) }.await())
        assertEquals(true, Done().also { results.save(UpdateResult(30L).apply { result = UpdateResult.RESULT_FAILED }, it) }.await())
        assertEquals(UpdateResult.RESULT_FAILED, (loaded<UpdateResult> { results.load(30L, it) } as UpdateResult).result)
    }
}
