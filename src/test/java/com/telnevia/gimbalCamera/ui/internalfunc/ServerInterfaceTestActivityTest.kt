/*
 * Runs the ten calls of ServerInterfaceTestActivity against a CloudServer. A ContentProvider is
 * registered under the MediaStore authority so the screen's media query sees one picture. runTest
 * taps start, waits until none of the first ten rows shows its loading view, then reads each row's
 * name and state text. The tests expect all ten to pass on either server setting and all ten to
 * fail once the server is stopped.
 */
package com.telnevia.gimbalCamera.ui.internalfunc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ListView
import android.widget.TextView
import cloud.CloudServer
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerInterfaceTestActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer

    /** The phone's media store: one small picture, the avatar that the test uploads. */
    class Pictures : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE)).apply {
                addRow(arrayOf<Any>(picture!!.path, picture!!.length()))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        // 1024 bytes holding their own indexes cut to a byte; Pictures reports this path and a
        // length of 1024.
        picture = folder.newFile("avatar.jpg").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        // Registers Pictures for MediaStore.AUTHORITY, so the screen's media queries reach it.
        Robolectric.buildContentProvider(Pictures::class.java).create(MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Taps start and waits until no row is pending; the rows' names and states. */
    private fun runTest(): List<Pair<String, String>> {
        val screen = Robolectric.buildActivity(ServerInterfaceTestActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btnStart).performClick()
        val lv = screen.findViewById<ListView>(R.id.lv)
        // Asks the adapter for a new view each time, so the row reflects the current data rather
        // than a recycled view.
        fun row(i: Int) = lv.adapter.getView(i, null, lv)
        // Checks rows 0 to 9 only, the ten calls the tests count.
        awaitMain { (0 until 10).all { row(it).findViewById<View>(R.id.loadingView).visibility == View.GONE } }
        return (0 until lv.count).map { i ->
            row(i).findViewById<TextView>(R.id.tvContent).text.toString() to row(i).findViewById<TextView>(R.id.tvState).text.toString()
        }
    }

    @Test
    fun tenCallsPassAgainstTheCloudOnEitherServer() {
        val rows = runTest()
        assertEquals(10, rows.size)
        assertEquals(List(10) { "通过" }, rows.map { it.second })
        assertEquals(listOf("查询技巧", "查询教程"), rows.subList(6, 8).map { it.first })

        // The same ten calls are run again with the test server setting on, still against this
        // server.
        DebugSettings.setServerTestEnvironment(true)
        assertEquals(List(10) { "通过" }, runTest().map { it.second })
    }

    @Test
    fun eachCallThatCannotReachTheServerShowsAnError() {
        server.stop()
        assertEquals(List(10) { "错误" }, runTest().map { it.second })
    }

    companion object {
        /**
         * Pictures is created by Robolectric, not by the test, so it reaches the file only through
         * this static field.
         */
        var picture: java.io.File? = null
    }
}
