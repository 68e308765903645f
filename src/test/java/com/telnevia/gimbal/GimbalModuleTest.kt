/*
 * Drives the gimbal module the way the app reaches it, through its router path, and checks how it
 * sets up the BLE SDK and picks its properties file. Three files take part: the asset bundled with
 * the app, the copy stored under filesDir/config, and the one CloudScreens serves. The tests build
 * variants of the asset that carry a chosen version and one extra gimbal, so the winning file can
 * be recognised. After each test the module is destroyed, the SDK is reset to the asset, and any
 * proxy settings are removed, because the SDK and system properties outlive a test.
 */
package com.telnevia.gimbal

import android.bluetooth.le.ScanSettings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cn.wandersnail.ble.EasyBLE
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleConfig
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.data.awaitMain
import com.telnevia.gimbalCamera.ui.activity.CloudScreens
import com.telnevia.gimbal.model.entity.FirmwareVersions
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.router.gimbal.IGimbalModule
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class GimbalModuleTest {
    /** The module as the app finds it: through its route. */
    private val module = ARouter.getInstance().build("/gimbal/module").navigation() as IGimbalModule

    /**
     * The bundled properties as text, used to build variants and to work out the expected answers.
     */
    private val asset = MyApplication.instance.assets.open("gimbal-properties-ble.xml").bufferedReader().use { it.readText() }

    /**
     * The first ver element in the asset; the tests compare the loaded properties' version against
     * it.
     */
    private val assetVersion = Regex("<ver>(\\d+)</ver>").find(asset)!!.groupValues[1].toInt()

    @get:Rule
    val cloud = CloudScreens()

    /**
     * Where a downloaded config is kept; the tests seed it and read it back.
     */
    private val stored = File(MyApplication.instance.filesDir, "config/gimbal-properties-ble.xml")

    /** The app's properties as version [version], naming one more gimbal (MVG900, "MVG 900"). */
    private fun config(version: Int): String {
        // Non-greedy with DOT_MATCHES_ALL, so it takes exactly the first MVG220 gimbal element
        // across its lines.
        val copy = Regex("<gimbal model=\"MVG220\".*?</gimbal>", RegexOption.DOT_MATCHES_ALL).find(asset)!!.value
            .replace("model=\"MVG220\" officialModel=\"MVG220\"", "model=\"MVG900\" officialModel=\"MVG 900\"")
        // Every ver element is rewritten, and the renamed copy goes just before the closing props
        // tag, so the variant differs from the asset only in version and that one gimbal.
        return asset.replace(Regex("<ver>\\d+</ver>"), "<ver>$version</ver>").replace("</props>", "$copy</props>")
    }

    /** The cloud stand-in offers [xml] as the newest gimbal config, in place of any it offered before. */
    private fun serveConfig(xml: String) = File(cloud.folder.root, "cloud/files/any/PRODUCTCONF").apply { deleteRecursively() }
        .resolve("0/1/gimbal-properties-ble.xml").apply { parentFile!!.mkdirs() }.writeText(xml)

    /** The model and official model of each gimbal that a properties file names. */
    private fun gimbalsIn(xml: String) = Regex("""<gimbal model="([^"]*)" officialModel="([^"]*)"""").findAll(xml)
        .map { it.groupValues[1] to it.groupValues[2] }.toSet()

    @After
    fun destroy() {
        // Undoes initGimbalModule so the next test starts from a fresh module.
        module.destroyGimbalModule()
        // the SDK outlives a test: it goes back to the app's own properties
        BleManager.loadProperties("file:///android_asset/gimbal-properties-ble.xml", true)
        // Removes the dead proxy that the fallback test sets, which would otherwise break later
        // requests.
        listOf("http", "https").forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }
    }

    @Test
    fun moduleFoundByItsRouteInitialisesTheSdkAndLoadsTheProperties() {
        module.initGimbalModule()
        val gimbal = Gimbal.getInstance()
        assertTrue(gimbal.isCommunicatorPlugged)
        // After init the holder is not the default one and carries the asset's version.
        assertFalse(gimbal.propertiesHolder.isDefault)
        assertEquals(assetVersion, gimbal.propertiesHolder.version)
        val config = gimbal.config as BleConfig
        // Each of these four model names must be searchable under the BLE config.
        assertTrue(listOf("MVG460", "MVG220", "MVG220FF", "MVG460FFR").all { config.isSearchable(it) })
        val scan = EasyBLE.getInstance().scanConfiguration
        assertTrue(scan.isAcceptSysConnectedDevice)
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings.scanMode)
    }

    @Test
    fun supportedGimbalsAreTheModelsThatThePropertiesName() {
        module.initGimbalModule()
        // Compared as sets of model and official-model pairs, so order and duplicates do not
        // matter.
        assertEquals(gimbalsIn(asset), module.getSupportedGimbals().map { it[0] to it[1] }.toSet())
    }

    @Test
    fun loadPropertiesFallsBackToTheStoredConfigWhenTheCloudCannotBeReached() {
        module.initGimbalModule()
        // a newer config kept from an earlier download, naming one more gimbal
        stored.apply { parentFile!!.mkdirs() }.writeText(config(99))
        // Binds a free port and closes it at once, leaving a port that refuses connections.
        val closed = ServerSocket(0).use { it.localPort }
        // Routes HTTP and HTTPS through that port, so every cloud request fails.
        listOf("http", "https").forEach { System.setProperty("$it.proxyHost", "127.0.0.1"); System.setProperty("$it.proxyPort", closed.toString()) }
        module.loadProperties(MyApplication.instance)
        awaitMain { Gimbal.getInstance().propertiesHolder.version == 99 }
        assertTrue(("MVG900" to "MVG 900") in module.getSupportedGimbals().map { it[0] to it[1] })
    }

    @Test
    fun aNewerConfigFromTheCloudIsStoredAndUsedInPlaceOfTheAssetOne() {
        module.initGimbalModule()
        // One version above the asset's.
        serveConfig(config(assetVersion + 1))
        module.loadProperties(MyApplication.instance)
        awaitMain { Gimbal.getInstance().propertiesHolder.version == assetVersion + 1 }
        assertTrue(("MVG900" to "MVG 900") in module.getSupportedGimbals().map { it[0] to it[1] })
        // The downloaded file is written to the stored path byte for byte.
        assertEquals(config(assetVersion + 1), stored.readText())
    }

    @Test
    fun anOlderOrBrokenConfigFromTheCloudLeavesTheStoredOneInUse() {
        module.initGimbalModule()
        stored.apply { parentFile!!.mkdirs() }.writeText(config(assetVersion + 1))
        // Two bad offers: one version below the asset's, and a file cut off after its ver element
        // that claims a higher version. Neither may replace the stored file.
        listOf(config(assetVersion - 1), "<props><ver>${assetVersion + 2}</ver>").forEach {
            // Resets the SDK to the asset first, so the wait below only ends when the stored
            // config has been loaded again.
            BleManager.loadProperties("file:///android_asset/gimbal-properties-ble.xml", true)
            serveConfig(it)
            module.loadProperties(MyApplication.instance)
            awaitMain { Gimbal.getInstance().propertiesHolder.version == assetVersion + 1 }
            assertEquals(config(assetVersion + 1), stored.readText())
        }
    }

    @Test
    fun settingsWithoutAConnectedGimbalAskToConnectOne() {
        // A bare FragmentActivity is enough to host the dialog; no gimbal is connected in this
        // test.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        module.getGimbalService().goSettings(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Collects every TextView's text under a view, depth first, so the message is found
        // wherever the dialog lays it out.
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(activity.getString(R.string.please_connect_gimbal) in texts(dialog.window!!.decorView))
    }

    @Test
    fun firmwareVersionsReportAnUpdateOnlyWhereBothSidesAreKnownAndTheServerIsNewer() {
        val versions = FirmwareVersions()
        // An empty FirmwareVersions reports no update.
        assertFalse(versions.hasUpdate())
        versions.setLocal(Firmware.Type.GIMBAL, "1.0.2")
        versions.setRemote(Firmware.Type.BLUETOOTH, "2.0.0")
        // Bluetooth has only a remote version and the gimbal only a local one, so no type has both
        // sides known.
        assertFalse(versions.hasUpdate())
        versions.setRemote(Firmware.Type.GIMBAL, "1.0.10")
        // "1.0.10" against "1.0.2" counts as newer; in plain string order it would sort first, so
        // the parts have to be compared as numbers.
        assertTrue(versions.hasUpdate())
        // the dual-chip gimbal reads the gimbal's pair
        assertEquals("1.0.10", versions.getVersions(Firmware.Type.DUAL_CHIP_GIMBAL)!!.remote)
        versions.clear()
        // clear() drops both sides, so the update goes away.
        assertFalse(versions.hasUpdate())
    }
}
