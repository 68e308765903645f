/*
 * Drives the mine tab of HomeActivity under Robolectric, against a CloudServer that serves from a
 * temporary folder. Before each test an email user is saved as logged in. mineTab builds the
 * activity, clicks the tab and drains the main looper. It keeps the controller in home, so stopAll
 * can destroy the screen before the server stops. One test seeds two activities, checks the
 * account, banner and menu entries, and follows an avatar from album pick through crop to upload.
 * The other registers one back camera and reads the report file written when the tab opens.
 */
package com.telnevia.gimbalCamera.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cloud.CloudServer
import com.telnevia.basic.model.entity.User
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.R
import com.telnevia.gimbalCamera.ui.activity.AboutActivity
import com.telnevia.gimbalCamera.ui.activity.ActivityCenterActivity
import com.telnevia.gimbalCamera.ui.activity.HelpAndFeedback
import com.telnevia.gimbalCamera.ui.activity.HomeActivity
import com.tencent.mmkv.MMKV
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: CloudServer
    private val app get() = MyApplication.instance
    /**
     * Null until mineTab runs, so stopAll skips destroy for a test that never opened the screen.
     */
    private var home: ActivityController<HomeActivity>? = null

    @Before
    fun startCloud() {
        // The server serves from the cloud subfolder, which is why the tests write
        // cloud/activities.json and read cloud/avatars under folder.root.
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        // Saved before HomeActivity exists, so the tab finds a logged-in account when first shown;
        // tvAccount must show this uniqueId.
        User().apply { uniqueId = "mine@mail.test"; account = User.generateAccount(uniqueId, User.ACCOUNT_TYPE_EMAIL) }.saveLoginUser()
    }

    @After
    fun stopAll() {
        home?.destroy()
        server.stop()
    }

    /** Home, with the mine tab tapped. */
    private fun mineTab(): Activity {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { home = it }.get()
        activity.findViewById<View>(R.id.tabMine).performClick()
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun theTabShowsTheAccountAndTheNewestActivityAndAPickedAvatarComesBackFromTheServer() {
        // Two activities are on the server, and the banner must show the second, Summer contest.
        File(folder.root, "cloud/activities.json").writeText(
            """[{"iid":1,"ilanguage":1,"title":"Spring walk"},{"iid":2,"ilanguage":1,"title":"Summer contest"}]"""
        )
        val home = mineTab()
        assertEquals("mine@mail.test", home.findViewById<TextView>(R.id.tvAccount).text.toString())
        val banner = home.findViewById<View>(R.id.layoutActivity)
        // The banner is filled after the screen opens, so the test waits on the main thread until
        // it is visible.
        awaitMain { banner.visibility == View.VISIBLE }
        assertEquals("Summer contest", banner.findViewById<TextView>(R.id.tvTitle).text.toString())
        for ((entry, screen) in listOf(R.id.itemActivityCenter to ActivityCenterActivity::class.java,
                R.id.itemHelp to HelpAndFeedback::class.java, R.id.itemAbout to AboutActivity::class.java)) {
            home.findViewById<View>(entry).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the screen opened by its own click.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        // the avatar: picked from the album, cropped by the system's crop screen, uploaded
        home.findViewById<View>(R.id.ivAvatar).performClick()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 of the dialog's list is the album choice, as the PICK action asserted below
        // confirms.
        choice.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val picture = File(Environment.getExternalStorageDirectory(), "DCIM/picture.png").apply { parentFile!!.mkdirs() }
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        val crop = shadowOf(home).nextStartedActivityForResult.intent
        // The crop screen is expected to write to the file named in EXTRA_OUTPUT. The test writes
        // a 512 by 512 PNG there and keeps its bytes for the server-side comparison.
        val cropped = File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        cropped.outputStream().use { Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val sent = cropped.readBytes()
        // The result Intent is null, so the crop must be read from the EXTRA_OUTPUT file rather
        // than from returned data.
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, null)

        val avatar = home.findViewById<ImageView>(R.id.ivAvatar)
        awaitMain { avatar.drawable != null }
        // single() also requires that exactly one avatar file reached the server, and its bytes
        // must equal the cropped file's.
        assertArrayEquals(sent, File(folder.root, "cloud/avatars").listFiles()!!.single().readBytes())
        assertTrue(User.getLoginedInUser()!!.figureUrl.isNotEmpty())
    }

    @Test
    fun theCameraReportIsWrittenButNotSentWithoutTheDeveloperMailbox() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.25f))
        // The camera, facing back with a single focal length of 4.25, is added before mineTab,
        // because the report is written while the tab opens.
        shadowOf(cameras).addCamera("0", characteristics)
        mineTab()
        // The report sits in the cache directory under the device model name. Each characteristic
        // is a key line followed by a value line, as the two contains checks expect.
        val report = File(app.cacheDir, "${Build.MODEL}_camera_configs.txt").readText()
        assertTrue(report.contains("android.lens.facing:\n${CameraCharacteristics.LENS_FACING_BACK}\n"))
        assertTrue(report.contains("android.lens.info.availableFocalLengths:\n[4.25]\n"))
        // decodeBool gives false both when the key is unset and when it was stored false, so this
        // only shows no upload was recorded.
        assertFalse(MMKV.defaultMMKV().decodeBool("app_upload_camera_config_info"))
    }
}
