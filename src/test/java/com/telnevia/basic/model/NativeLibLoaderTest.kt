/*
 * Runs NativeLibLoader.loadRemote against a local CloudServer that serves zip archives from a
 * temporary folder. A zip holding one library whose MD5 matches is unpacked to the target path. A
 * wrong digest, a two-entry archive or a missing download each report failure and leave no file at
 * the target, not even one that was there before. The load helper turns the loader's Callback into
 * a return value.
 */
package com.telnevia.basic.model

import cloud.CloudServer
import com.telnevia.data.awaitMain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class NativeLibLoaderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var cloud: File
    private lateinit var server: CloudServer
    /** A native library built for this machine: the build's private-info stand-in. */
    private val library = System.getProperty("java.library.path").split(File.pathSeparator)
        .map { File(it, System.mapLibraryName("private-info")) }.first { it.exists() }
    /**
     * Lowercase hex with two digits per byte, the form loadRemote receives as the expected digest.
     * It is recomputed from the located library once per test instance.
     */
    private val md5 = MessageDigest.getInstance("MD5").digest(library.readBytes()).joinToString("") { "%02x".format(it) }

    @Before
    fun startServer() {
        cloud = folder.newFolder("cloud")
        server = CloudServer(cloud).start()
        // Routes the app's requests to this server so the URLs returned by serve resolve here.
        server.pointAppHere()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Serves a zip of [entries] under files/native/ and gives its address (reached through the proxy setting). */
    private fun serve(name: String, vararg entries: Pair<String, ByteArray>): String {
        // The archive is written under files/native/ inside the served folder, matching the path
        // in the returned URL; parent folders are created first.
        val zip = File(cloud, "files/native/$name").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (entry, bytes) ->
                out.putNextEntry(ZipEntry(entry))
                out.write(bytes)
            }
        }
        return "http://app.cloud.example/files/native/$name"
    }

    private fun load(url: String, target: File, md5: String): Pair<Boolean, Long> {
        var result: Boolean? = null
        var size = 0L
        NativeLibLoader().loadRemote(RuntimeEnvironment.getApplication(), url, target, md5, object : NativeLibLoader.Callback {
            // Keeps the last max reported, which the success test compares with the archive's
            // size.
            override fun onProgress(process: Long, max: Long) {
                size = max
            }

            override fun onResult(success: Boolean) {
                result = success
            }
        })
        awaitMain { result != null }
        return result!! to size
    }

    @Test
    fun aServedLibraryWhoseMd5MatchesIsInstalled() {
        val url = serve("private-info.zip", library.name to library.readBytes())
        val target = File(folder.root, "libs/${library.name}")
        val (ok, size) = load(url, target, md5)
        assertTrue(ok)
        // Progress max is the zip's length, not the unpacked library's.
        assertEquals(File(cloud, "files/native/private-info.zip").length(), size)
        assertArrayEquals(library.readBytes(), target.readBytes())
    }

    @Test
    fun aWrongMd5AnArchiveOfTwoFilesOrAFailedDownloadIsRefusedAndNothingIsLeftInstalled() {
        // An older file sits at the target first, so the following assertion shows that a failed
        // load deletes it.
        val target = File(folder.root, "libs/${library.name}").apply { parentFile!!.mkdirs(); writeText("older") }
        assertFalse(load(serve("one.zip", library.name to library.readBytes()), target, "0".repeat(32)).first)
        assertFalse(target.exists())
        // The right digest still fails when the archive holds a second entry.
        assertFalse(load(serve("two.zip", library.name to library.readBytes(), "README" to byteArrayOf(1)), target, md5).first)
        assertFalse(load("http://app.cloud.example/files/native/missing.zip", target, md5).first)
        assertFalse(target.exists())
    }
}
