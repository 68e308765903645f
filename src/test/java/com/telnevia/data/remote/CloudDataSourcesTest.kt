/*
 * Runs the remote data sources and the HTTP client against CloudServer, a local server that keeps
 * its files in a temporary folder. Before each test the server starts and pointAppHere() sends the
 * app's requests to it. After each test it stops. Results come through Done and loaded(), which
 * pump the main looper. Done's result is true on success and the Throwable on error. It is false
 * when onError got null, which lets a refusal with no exception be told apart from a transport
 * failure.
 */
package com.telnevia.data.remote

import cloud.CloudServer
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import com.telnevia.basic.BaseApplication
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.Done
import com.telnevia.data.NONE
import com.telnevia.data.awaitMain
import com.telnevia.data.exception.OperationException
import com.telnevia.data.loaded
import com.telnevia.data.remote.entity.Feedback
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.data.remote.source.FeedbackDataSource
import com.telnevia.data.remote.source.UserDataSource
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class CloudDataSourcesTest {
    /**
     * JUnit creates and deletes this folder around each test; the server's files and the downloads
     * live under it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer
    private val factory = DataSourceFactory()

    @Before
    fun startServer() {
        // newFolder("cloud") is the server's root, so the tests that lay out files directly write
        // under folder.root/cloud.
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun emailLoginSucceedsAndABadRequestReachesTheErrorPath() {
        val users = factory.getDataSource(UserDataSource::class.java)
        // An address that is well formed logs in; the empty one below reaches onError as an
        // OperationException.
        assertEquals(true, Done().also { users.login("someone@mail.example", it) }.await())

        val refused = Done().also { users.login("", it) }.await()
        // The server's refusal code reaches the caller on the exception, not a generic failure.
        assertEquals(CloudRequester.CODE_REQUET_FORMAT_ERROR, (refused as OperationException).code)
    }

    @Test
    fun feedbackIsSubmittedThenListedInItsThread() {
        val feedback = factory.getDataSource(FeedbackDataSource::class.java)
        val mail = "someone@mail.example"
        // The -1 arguments open a new thread; the stored cell is expected to carry -1 as its
        // parentFid.
        assertEquals(true, Done().also { feedback.submitFeedback(mail, "Motor hums", "spg", -1, -1, it) }.await())
        @Suppress("UNCHECKED_CAST")
        val root = (loaded<List<Feedback.Cell>> { feedback.getFeedback(mail, it) } as List<Feedback.Cell>).single()
        assertEquals(-1, root.parentFid)

        // Passing the root's fid makes this a reply in the same thread.
        assertEquals(true, Done().also { feedback.submitFeedback(mail, "Still hums", "spg", root.fid, -1, it) }.await())
        // a reply to a thread that does not exist is refused
        assertEquals(false, Done().also { feedback.submitFeedback(mail, "Lost", "spg", 99, -1, it) }.await())

        @Suppress("UNCHECKED_CAST")
        val thread = loaded<List<Feedback.Cell>> { feedback.getFeedback(mail, it) } as List<Feedback.Cell>
        // The thread lists the root first, then the reply.
        assertEquals(listOf("Motor hums", "Still hums"), thread.map { it.content })
        assertEquals(root.fid, thread[1].parentFid)
        // Another address sees none of this thread: loaded() returns NONE.
        assertSame(NONE, loaded<List<Feedback.Cell>> { feedback.getFeedback("other@mail.example", it) })
    }

    @Test
    fun fileInfoListsTheNewestFileFirstAndItsDownloadMatchesTheMd5() {
        // The server takes versions from the folder names under GM/GIMBAL/0.
        val held = File(folder.root, "cloud/files/GM/GIMBAL/0")
        // The older file gets an early modification time so that 1.1.0 is clearly the newest.
        File(held, "1.0.0").apply { mkdirs() }.resolve("fw.bin").apply { writeBytes(ByteArray(1000) { 1 }) }
            .setLastModified(1_000_000L)
        // 20,000 bytes whose values wrap every 256, so the download is big enough to report
        // progress in steps.
        File(held, "1.1.0").apply { mkdirs() }.resolve("fw.bin").writeBytes(ByteArray(20_000) { it.toByte() })

        // the lookup travels by HTTPS: with no plain HTTP proxy it still reaches the stand-in
        System.clearProperty("http.proxyHost")
        var info: FileVerInfo? = null
        CloudRequester().getFileVerInfo("GM", "GIMBAL", 0, true, object : RequestCallback<FileVerInfo> {
            override fun onSuccess(response: Response, convertedBody: FileVerInfo?) {
                info = convertedBody
            }

            override fun onError(t: Throwable) {}
        })
        awaitMain { info != null }
        val cells = info!!.result!!
        // The newest version comes first and it is the only one marked active.
        assertEquals(listOf("1.1.0", "1.0.0"), cells.map { it.version })
        assertEquals(listOf(true, false), cells.map { it.isActive })

        val target = File(folder.root, "download/fw.bin")
        var state: TaskInfo.State? = null
        var progress = 0L
        // The download URL comes straight from the listed cell's localPath.
        EasyHttp.download(DownloadInfo(cells[0].localPath, target.path), object : DownloadListener<DownloadInfo> {
            override fun onProgress(info: DownloadInfo) {
                // Integer percent: 20,000 of 20,000 gives 100, and anything short of the whole
                // file gives less.
                progress = info.completionLength * 100 / info.contentLength
            }

            override fun onStateChange(info: DownloadInfo, t: Throwable?) {
                state = info.state
            }
        })
        // Also stops on ERROR, so a failed download ends the wait at once instead of running until
        // the timeout.
        awaitMain { state == TaskInfo.State.COMPLETED || state == TaskInfo.State.ERROR }
        assertEquals(TaskInfo.State.COMPLETED, state)
        assertEquals(100L, progress)
        // Lowercase hex, two digits per byte, the form the server's checkSum is compared in.
        val md5 = MessageDigest.getInstance("MD5").digest(target.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(cells[0].checkSum, md5)
    }

    @Test
    fun anUploadedAvatarIsServedBackAsTheUserFigure() {
        val users = factory.getDataSource(UserDataSource::class.java)
        val mail = "someone@mail.example"
        // Before any upload the figure lookup finds nothing and answers NONE.
        assertSame(NONE, loaded<String> { users.getUserFigure(mail, it) })

        val image = folder.newFile("me.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
        assertEquals(true, Done().also { users.uploadUserFigure(mail, image, it) }.await())
        // an upload the server refuses (here, with no account named) is told as failed
        val refused = Done().also { users.uploadUserFigure("", image, it) }.await()
        // The same refusal code as an empty login.
        assertEquals(CloudRequester.CODE_REQUET_FORMAT_ERROR, (refused as OperationException).code)

        // The URL returned must serve the exact bytes that were uploaded.
        val url = loaded<String> { users.getUserFigure(mail, it) } as String
        val fetched = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute()
        assertTrue(fetched.body()!!.bytes().contentEquals(image.readBytes()))
    }

    @Test
    fun requestsFailWhenTheServerIsDownOrClearedBeforeTheAnswer() {
        val users = factory.getDataSource(UserDataSource::class.java)
        // This callback is handed to a request that clear() follows at once; the last assertion
        // expects it was never called.
        val cleared = Done()
        users.login("someone@mail.example", cleared)
        users.clear()

        // With the server stopped the next login fails on the connection, which reaches onError as
        // an IOException.
        server.stop()
        val down = Done().also { users.login("someone@mail.example", it) }.await()
        assertTrue(down is java.io.IOException)
        // Checked only after the second request has been awaited, so the main looper has had time
        // to deliver any late answer to the cleared call.
        assertEquals(null, cleared.result)
    }
}
