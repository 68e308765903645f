/*
 * End-to-end firmware update tests: a CloudServer serves files from a temporary folder, a
 * GimbalStandIn answers over Robolectric's shadow Bluetooth adapter, and the real update pages are
 * driven as a user would drive them. start() grants the permissions, enables Bluetooth, starts the
 * server, points the app at it and initialises the module. stop() undoes this and also reloads the
 * app's BLE properties and empties the update log and result tables, since both outlive a test.
 * Tests place firmware with serve(), connect with connect(), agree and confirm through upgrade(),
 * then poll with await() on the latest showing dialog's text or on the stored UpdateResult rows.
 */
package com.telnevia.gimbal.ui.activity

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import cloud.CloudServer
import com.actions.ibluz.manager.AudioBoard
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.data.loaded
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbal.GimbalModule
import com.telnevia.gimbal.R
import com.telnevia.gimbal.model.FirmwareChecker
import com.telnevia.gimbal.model.FirmwareVersionOperator
import com.telnevia.gimbalCamera.ui.internalfunc.UpdateLogListActivity
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.connectAsTheScanPageDoes
import com.telnevia.lib.gimbal.splashPermissions
import com.telnevia.lib.gimbal.waitWithClock
import com.telnevia.lib.gimbal.ble.BleConfig
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.router.gimbal.IGimbalModule
import hosts.gimbal.GimbalStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric shadows this adapter, so start() can switch it on and the audio board tests can
     * set its bonded devices.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The module is looked up through ARouter by its route path and is used only through
     * IGimbalModule.
     */
    private val module = ARouter.getInstance().build("/gimbal/module").navigation() as IGimbalModule
    private lateinit var server: CloudServer
    /**
     * Controllers of the activities opened by open(); stop() takes each one through pause, stop
     * and destroy.
     */
    private val screens = ArrayList<ActivityController<*>>()

    /** AK send-file gimbal firmware: type, 0xFE, 8 header bytes (one page on board A), the page. */
    private val image = byteArrayOf(1, 0xFE.toByte(), 0, 0, 1, 0, 0, 0, 0, 0) + ByteArray(1024) { (it * 7).toByte() }

    @Before
    fun start() {
        // The array is spread into the vararg so that each permission in it is granted.
        shadowOf(app).grantPermissions(*splashPermissions)
        shadowOf(adapter).setEnabled(true)
        // The server's root is the cloud folder, the same folder under which serve() writes its
        // files.
        server = CloudServer(folder.newFolder("cloud")).start()
        server.pointAppHere()
        module.initGimbalModule()
    }

    @After
    fun stop() {
        server.stop()
        // Clears the proxy host and port system properties for both http and https, so none is
        // left set for the next test.
        listOf("http", "https").forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }
        // Each screen still open goes through pause, stop and destroy, the reverse of setup().
        screens.forEach { it.pause().stop().destroy() }
        module.destroyGimbalModule()
        // the SDK outlives a test: it goes back to the app's own properties
        BleManager.loadProperties("file:///android_asset/gimbal-properties-ble.xml", true)
        // the database outlives a test: the updates recorded here go
        DataSourceFactory().getDataSource(UpdateLogDataSource::class.java).deleteAll()
        DataSourceFactory().getDataSource(UpdateResultDataSource::class.java).deleteAll()
        // Returns only once results() reads no rows, so the next test starts with an empty result
        // table.
        await { results().isEmpty() }
    }

    /**
     * Passes the condition, the limit in seconds (20 unless given) and the failure text to
     * waitWithClock.
     */
    private fun await(seconds: Int = 20, done: () -> Boolean) = waitWithClock("timed out", seconds, done)

    /** The stand-in (gimbal version 2.58) appears, is found by a scan and connected as the scan page does. */
    private fun connect(gimbal: GimbalStandIn = GimbalStandIn(adapter, "MVG460-1A2B", "00:11:22:33:44:55")): Pair<GimbalStandIn, BleDevice> =
        gimbal to connectAsTheScanPageDoes(gimbal, 20)

    /** A file the cloud stand-in holds for a product and type, as version [version]. */
    private fun serve(product: String, type: String, version: String, bytes: ByteArray) =
        File(folder.root, "cloud/files/$product/$type/0/$version/$product.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * A null intent leaves the intent to Robolectric's buildActivity, which then supplies a
     * default one for the class.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /**
     * Lists the view and all of its descendants depth first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Keeps only TextView instances, which also includes subclasses such as Button and CheckBox.
     */
    private fun texts(view: View): List<TextView> = views(view).filterIsInstance<TextView>()

    /**
     * Null when no dialog was shown or the latest one has been dismissed, so a closed dialog's
     * text never matches.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * True only if a dialog is showing and one of its TextViews holds exactly the string of id; a
     * partial match does not count.
     */
    private fun dialogSays(id: Int) = dialog()?.let { d -> texts(d.window!!.decorView).any { it.text.toString() == app.getString(id) } } == true

    /**
     * Clicks the first TextView whose text is exactly the string of id. It throws when no dialog
     * is showing or no text matches.
     */
    private fun tapInDialog(id: Int) = texts(dialog()!!.window!!.decorView).first { it.text.toString() == app.getString(id) }.performClick()

    /** Agrees on the update screen and confirms, as the user does. */
    private fun upgrade(page: Activity) {
        page.findViewById<CheckBox>(R.id.chkGotIt).isChecked = true
        page.findViewById<View>(R.id.btnUpgrade).performClick()
        // The confirmation dialog that the button opens is answered with its OK button, found by
        // the platform's own OK string.
        tapInDialog(android.R.string.ok)
    }

    private fun results(): List<UpdateResult> {
        val source = DataSourceFactory().getDataSource(UpdateResultDataSource::class.java)
        // loaded turns the callback of loadAll into a returned value. Anything that is not a list,
        // null included, becomes an empty list.
        @Suppress("UNCHECKED_CAST")
        return loaded<List<UpdateResult>> { source.loadAll(it) } as? List<UpdateResult> ?: emptyList()
    }

    @Test
    fun theEntranceOffersTheServersNewerFirmwareAndTheUpdateRunsToSuccess() {
        val (gimbal, device) = connect()
        gimbal.takenFirmwareVersion = byteArrayOf(0x03, 0x01) // 259
        // serve writes the image to cloud/files/MVG460/GIMBAL/0/2.59/MVG460.bin under the
        // temporary folder, so the server offers 2.59 of that product and type, one above what the
        // gimbal reports.
        serve("MVG460", "GIMBAL", "2.59", image)
        // the check that the gimbal tab runs once the gimbal is connected
        FirmwareChecker(device).checkFirmwareUpdates {}
        // The check's result arrives later; this waits until the holder has recorded 2.59 as the
        // server's gimbal version.
        await { GimbalModule.getInstance().holder.getVersions(Firmware.Type.GIMBAL)?.remote == "2.59" }
        val entrance = open(FirmwareUpdateEntranceActivity::class.java)
        val list = entrance.findViewById<ListView>(R.id.listView)
        // The first row of the entrance list is the gimbal firmware.
        assertEquals(Firmware.Type.GIMBAL, (list.adapter.getItem(0) as FirmwareUpdateEntranceActivity.EntranceItem).type)
        // getView builds the row straight from the adapter, without laying out the list.
        val row = list.adapter.getView(0, null, list)
        // The newView marker is visible while a newer version is on offer.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.newView).visibility)
        list.performItemClick(row, 0, 0)
        // The activity start from the click is awaited, since it need not be recorded at once.
        await { shadowOf(entrance).peekNextStartedActivity() != null }
        // nextStartedActivity takes that intent off the queue, and the update page is opened with
        // it.
        val page = open(FirmwareUpdateActivity::class.java, shadowOf(entrance).nextStartedActivity)
        upgrade(page)
        // The whole transfer to the gimbal gets 30 seconds instead of the default 20.
        await(30) { dialogSays(R.string.upgrade_success) }
        // The gimbal has received the image without its first two bytes, the type and 0xFE. Of the
        // 1,034 bytes given, the last 1,032 are stored.
        assertTrue(image.copyOfRange(2, image.size).contentEquals(gimbal.firmware["ak-file"]))
        // the internal update-log list shows it
        val log = open(UpdateLogListActivity::class.java)
        await {
            // The first ListView on the log page that has at least one row whose first item is an
            // UpdateResult.
            val list = views(log.window.decorView).filterIsInstance<ListView>().firstOrNull { it.count > 0 && it.adapter.getItem(0) is UpdateResult }
            // The texts of that row must include both the result text and the model followed by
            // the gimbal's Bluetooth address in brackets.
            list != null && texts(list.adapter.getView(0, null, list)).map { it.text.toString() }
                .containsAll(listOf("升级成功", "MVG460【00:11:22:33:44:55】"))
        }
        // leaving the update screen goes back to home: the screens opened above it close
        screens.single { it.get() === page }.also { screens -= it }.pause().stop().destroy()
        // The page's controller was taken out of screens before it was destroyed, so stop() does
        // not run it through the lifecycle a second time. Destroying the page finished the log
        // page that was opened after it.
        assertTrue(log.isFinishing)
        // connected again, the gimbal reports the new version when the app reads its versions, and the entrance offers nothing newer
        val (_, again) = connect(gimbal)
        // Reading the versions on the new connection fills the cache with what the gimbal now
        // reports.
        await { Gimbal.getInstance().getCache(again).getFirmwareVersion(Firmware.Type.GIMBAL)?.versionName() == "2.59" }
        FirmwareChecker(again).checkFirmwareUpdates {}
        // The gimbal's version and the server's version now agree on 2.59.
        await { GimbalModule.getInstance().holder.getVersions(Firmware.Type.GIMBAL)?.let { it.local == "2.59" && it.remote == "2.59" } == true }
        val after = open(FirmwareUpdateEntranceActivity::class.java).findViewById<ListView>(R.id.listView)
        val newest = after.adapter.getView(0, null, after)
        assertEquals("V 2.59", newest.findViewById<TextView>(R.id.tvValue).text.toString())
        // INVISIBLE, not GONE: the marker is hidden but keeps its space in the row.
        assertEquals(View.INVISIBLE, newest.findViewById<View>(R.id.newView).visibility)
    }

    @Test
    fun aDownloadWhoseMd5DoesNotMatchIsRefused() {
        // The file is served as version 1002 of the MVG460 gimbal firmware.
        serve("MVG460", "GIMBAL", "1002", image)
        // -1 means that no failure has been reported yet; the wait below ends at the first onFail.
        var failure = -1
        var completed = false
        val operator = FirmwareVersionOperator("GIMBAL", object : FirmwareVersionOperator.UpdateCallback {
            // The cell is copied through a JSON round trip. The changed checksum is set on the
            // copy, and infos is left as the server sent it.
            override fun onCheckResult(checker: FirmwareVersionOperator, localFile: File?, infos: List<FileVerInfo.Cell>) {
                // the server's file, with a checksum that the file does not have
                checker.download(JSON.parseObject(JSON.toJSONString(infos[0]), FileVerInfo.Cell::class.java).apply { setCheckSum("0".repeat(32)) })
            }

            // Progress is ignored; only the outcome matters here.
            override fun onDownloadProgress(checker: FirmwareVersionOperator, progress: Int) {}
            // Records the failure type, which ends the wait below.
            override fun onFail(checker: FirmwareVersionOperator, type: Int) {
                failure = type
            }

            // Must never run in this test; the assertion below checks that it did not.
            override fun onDownloadComplete(checker: FirmwareVersionOperator, file: File) {
                completed = true
            }
        })
        // Starts the chain: the check calls onCheckResult, which calls download, and that ends in
        // onFail or onDownloadComplete.
        operator.checkVersion("MVG460", -1)
        await { failure != -1 }
        // The download is refused with the checksum error type, and onDownloadComplete is never
        // called.
        assertEquals(FirmwareVersionOperator.TYPE_CHECKSUM_ERROR, failure)
        assertTrue(!completed)
    }

    @Test
    fun anUpdateThatTheGimbalRefusesEndsInFailureAndIsLogged() {
        val (gimbal, _) = connect()
        // The gimbal refuses only frames written to UART_WRITE that are longer than 10 bytes and
        // have 0x11 at index 4 and 3 at index 9. Every other frame goes through.
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.UART_WRITE && data.size > 10 && data[4] == 0x11.toByte() && data[9] == 3.toByte() }
        // The update page is given a local file directly, so the server plays no part.
        val file = File(app.filesDir, "gimbal.bin").apply { writeBytes(image) }
        val cell = FileVerInfo.Cell().apply { setVersion("1002") }
        // The page receives three extras: the cell as JSON, the firmware type's value and the
        // file's path.
        val page = open(FirmwareUpdateActivity::class.java, Intent(app, FirmwareUpdateActivity::class.java)
            .putExtra("info", JSON.toJSONString(cell)).putExtra("type", Firmware.Type.GIMBAL.value).putExtra("path", file.absolutePath))
        upgrade(page)
        await(30) { dialogSays(R.string.upgrade_fail) }
        // Nothing was stored under ak-file, so the refused transfer left no firmware on the
        // gimbal.
        assertNull(gimbal.firmware["ak-file"])
        // There is exactly one result row, and it records the failure.
        await { results().singleOrNull()?.result == UpdateResult.RESULT_FAILED }
    }

    @Test
    fun theAudioBoardUpdateRunsAgainstTheBoard() {
        // a gimbal whose audio board is paired as a classic device named after it
        val (page, board) = openAudioBoardUpdate("GIMBAL_BLE_1A2B")
        // The target version shown is the cell's version, 1002, after the resource's label.
        assertEquals(app.getString(R.string.upgrade_target_version) + "1002", page.findViewById<TextView>(R.id.tvNew).text.toString())
        upgrade(page)
        // The board's version moves from 1001 to 1002 once the transfer ends.
        await { AudioBoard.of(board.address).version == "1002" }
        // the board restarts; the page reports success once it has had the time to
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The main looper's clock was first advanced 30 seconds, running the tasks delayed within
        // that span, before the dialog is checked.
        assertTrue(dialogSays(R.string.upgrade_success))
    }

    @Test
    fun anAudioBoardThatNoGimbalNameMatchesIsNotFound() {
        // the gimbal's name has no third "_" part to match the board's
        val (page, board) = openAudioBoardUpdate("MVG460-1A2B")
        // The update is started the same way as for a matching board.
        upgrade(page)
        // With no matching board, the page ends in the scan-nothing dialog.
        await { dialogSays(R.string.bt_dialog_scan_nothing) }
        // The board was never written to, so it still reports 1001.
        assertEquals("1001", AudioBoard.of(board.address).version)
    }

    /**
     * Sets up ActionsOtaActivity with four things: a gimbal connected over BLE at its own address,
     * a bonded classic device named BOARD_SPG2AUDIO_1A2B, that board's AudioBoard state at version
     * 1001 and plan P1, and an update file. Going by the third "_" part of the names,
     * GIMBAL_BLE_1A2B and BOARD_SPG2AUDIO_1A2B both give 1A2B.
     */
    private fun openAudioBoardUpdate(gimbalName: String): Pair<Activity, BluetoothDevice> {
        val gimbal = GimbalStandIn(adapter, gimbalName, "00:11:22:33:44:66").apply { appear() }
        BleManager.connect(BleDevice(adapter.getRemoteDevice(gimbal.address)), true)
        // Waits until BleManager.getLatestDevice() is no longer null before the board is set up.
        await { BleManager.getLatestDevice() != null }
        val board = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(board).setName("BOARD_SPG2AUDIO_1A2B")
        // The board is the only bonded device the shadow adapter reports.
        shadowOf(adapter).setBondedDevices(setOf(board))
        // AudioBoard state is looked up by the board's address, the same key the assertions use.
        AudioBoard.of(board.address).apply { version = "1001"; plan = "P1" }
        // The file holds a first text line with the version and plan, then 1,500 bytes of payload.
        val file = File(app.filesDir, "audio.bin").apply { writeBytes("1002 P1\n".toByteArray() + ByteArray(1500) { it.toByte() }) }
        // version_name carries the board's current version, 1001, alongside the target 1002 in the
        // cell.
        return open(ActionsOtaActivity::class.java, Intent(app, ActionsOtaActivity::class.java).putExtra("path", file.absolutePath)
            .putExtra("info", JSON.toJSONString(FileVerInfo.Cell().apply { setVersion("1002") })).putExtra("version_name", "1001")) to board
    }

    @Test
    fun exportWritesTheLogsOfTheUpdateSinceTheTimeGiven() {
        val (gimbal, _) = connect()
        val file = File(app.filesDir, "gimbal.bin").apply { writeBytes(image) }
        // This time the cell has no version set.
        val page = open(FirmwareUpdateActivity::class.java, Intent(app, FirmwareUpdateActivity::class.java)
            .putExtra("info", JSON.toJSONString(FileVerInfo.Cell())).putExtra("type", Firmware.Type.GIMBAL.value)
            .putExtra("path", file.absolutePath))
        upgrade(page)
        // Waits for both the success dialog and a stored result row, since the export needs that
        // row's startTime.
        await(30) { dialogSays(R.string.upgrade_success) && results().isNotEmpty() }
        val dir = folder.newFolder("export")
        var zip: File? = null
        var called = false
        // Logs from the first result's start time onwards are zipped into dir, and the callback
        // hands back the zip file.
        module.exportFirmwareUpgradeLogs(results()[0].startTime, dir.absolutePath) {
            zip = it
            called = true
        }
        // The wait is on called rather than on zip, so it also ends if the callback hands back
        // null, which the !! below then reports.
        await { called }
        val names = ZipFile(zip!!).use { z -> z.entries().toList().map { it.name } }
        // The zip must hold at least one entry starting with origin_ and one starting with
        // custom_; on failure, the message lists every name.
        assertTrue(names.toString(), names.any { it.startsWith("origin_") } && names.any { it.startsWith("custom_") })
        // The zip is written directly into the given directory.
        assertEquals(dir, zip!!.parentFile)
        // The update itself reached the gimbal.
        assertTrue(gimbal.firmware["ak-file"] != null)
    }

    @Test
    fun aFailedUpdateOfARestrictedG6PlusEndsInTheForcedUpgradeDialog() {
        // a product config from the cloud naming a G6 Plus, which the app does not search for by itself
        val asset = app.assets.open("gimbal-properties-ble.xml").bufferedReader().use { it.readText() }
        // Takes the MVG460 gimbal element from the bundled BLE properties. DOT_MATCHES_ALL lets
        // the match run across lines, and the lazy .*? stops it at the first closing tag. The
        // replace only takes effect if the attribute text matches the asset exactly.
        val g6Plus = Regex("<gimbal model=\"MVG460\".*?</gimbal>", RegexOption.DOT_MATCHES_ALL).find(asset)!!.value
            .replace("model=\"MVG460\" officialModel=\"MVG460\" bleNameRegex=\"MVG460(-[0-9A-F]{4})?\" otaNameRegex=\"MVG460DFU\"",
                "model=\"G6 Plus\" officialModel=\"G6 Plus\" bleNameRegex=\"G6PLUS(-[0-9A-F]{4})?\" otaNameRegex=\"G6PLUSDFU\"")
        // Every ver tag becomes 99, and the renamed element is added before the closing props tag.
        // The result is served as product configuration version 99.
        serve("any", "PRODUCTCONF", "99", asset.replace(Regex("<ver>\\d+</ver>"), "<ver>99</ver>").replace("</props>", "$g6Plus</props>").toByteArray())
        // loadProperties fetches the config from the server; the wait ends once the SDK holds
        // version 99.
        module.loadProperties(app)
        await { Gimbal.getInstance().propertiesHolder.version == 99 }
        (Gimbal.getInstance().config as BleConfig).setSearchable("G6 Plus", true)
        // This gimbal carries the G6 Plus name instead of the default MVG460 one.
        val (gimbal, device) = connect(GimbalStandIn(adapter, "G6 Plus-1A2B", "00:11:22:33:44:55"))
        gimbal.params["15"] = byteArrayOf(0xE9.toByte(), 0x03) // keyboard version 1001: restricted
        FirmwareChecker(device).checkFirmwareUpdates {}
        // The check has read the keyboard version, 1001, from parameter 15.
        await { device.getFirmwareVersion(Firmware.Type.KEYBOARD)?.versionCode() == 1001 }
        // This time every frame over 10 bytes with 0x11 at index 4 is refused, whatever index 9
        // holds.
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.UART_WRITE && data.size > 10 && data[4] == 0x11.toByte() }
        val file = File(app.filesDir, "gimbal.bin").apply { writeBytes(image) }
        val page = open(FirmwareUpdateActivity::class.java, Intent(app, FirmwareUpdateActivity::class.java)
            .putExtra("info", JSON.toJSONString(FileVerInfo.Cell())).putExtra("type", Firmware.Type.GIMBAL.value).putExtra("path", file.absolutePath))
        upgrade(page)
        await(30) { dialogSays(R.string.upgrade_fail) }
        // OK on the failure dialog leads on to the forced upgrade dialog.
        tapInDialog(android.R.string.ok)
        // Waits until the latest showing dialog has the close button.
        await { dialog()?.findViewById<View>(R.id.btCloseDialog) != null }
        dialog()!!.findViewById<View>(R.id.btCloseDialog).performClick()
        // Closing the forced upgrade dialog also finishes the update page.
        assertTrue(page.isFinishing)
    }
}
