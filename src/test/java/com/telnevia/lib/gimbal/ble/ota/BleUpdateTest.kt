package com.telnevia.lib.gimbal.ble.ota

import android.net.Uri
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.GimbalSession
import com.telnevia.lib.gimbal.entity.Firmware
import hosts.gimbal.GimbalStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BleUpdateTest : GimbalSession() {
    /**
     * Byte i is i*3+1 truncated to a byte (1, 4, 7, ...), so the image is not all zeros and a
     * misplaced block changes the stored copy.
     */
    private fun image(name: String, size: Int) = File(app.filesDir, name).apply { writeBytes(ByteArray(size) { (it * 3 + 1).toByte() }) }

    private fun updater(type: Firmware.Type, file: File) =
        Gimbal.getInstance().updaterFactory.getUpdater(app, connect(), Firmware(type, Uri.fromFile(file)))!!

    /** An update from an image of [size] bytes that the stand-in then holds under [key], in [steps] steps. */
    private fun runsToSuccess(type: Firmware.Type, size: Int, key: String, steps: Int) {
        val file = image("$key.bin", size)
        val outcome = update(updater(type, file))
        assertTrue(outcome.failure, outcome.succeeded)
        assertArrayEquals(file.readBytes(), gimbal.firmware[key])
        // The final progress pair must be steps to steps: 3 to 3 for the 45-byte keyboard image,
        // 100 to 100 for the 100-byte hub image.
        assertEquals(steps to steps, outcome.progress.last())
    }

    /**
     * The missing file is recognised only by this exact failure text.
     */
    private fun failsWhenTheFileIsMissing(type: Firmware.Type) =
        assertEquals("固件文件校验错误, 固件文件不存在", update(updater(type, File(app.filesDir, "none.bin"))).failure)

    @Test
    fun eletRunsToSuccess() = runsToSuccess(Firmware.Type.KEYBOARD, 45, "elet", 3)

    @Test
    fun eletFailsWhenABlockIsRefused() {
        var blocks = 0
        // Refuses the second and every later write to ELET_DATA; blocks counts only those writes,
        // because the uuid check comes first and && short-circuits.
        gimbal.refuse = { uuid, _ -> uuid == GimbalStandIn.ELET_DATA && ++blocks >= 2 }
        val outcome = update(updater(Firmware.Type.KEYBOARD, image("keyboard.bin", 45)))
        assertEquals("应答超时达到次数限制", outcome.failure)
    }

    @Test
    fun eletFailsWhenTheFileIsMissing() = failsWhenTheFileIsMissing(Firmware.Type.KEYBOARD)

    @Test
    fun baiRuiRunsToSuccess() = runsToSuccess(Firmware.Type.USB_HUB, 100, "bairui", 100)

    @Test
    fun baiRuiFailsWhenABlockIsRefused() {
        // Refuses only OTA_WRITE writes whose first two bytes are both 2, and the failure must
        // then read errorCode=2.
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.OTA_WRITE && data[0] == 2.toByte() && data[1] == 2.toByte() }
        val outcome = update(updater(Firmware.Type.USB_HUB, image("hub.bin", 100)))
        assertEquals("errorCode=2", outcome.failure)
        // A refused block must leave nothing stored under bairui.
        assertEquals(null, gimbal.firmware["bairui"])
    }

    @Test
    fun baiRuiFailsWhenTheFileIsMissing() = failsWhenTheFileIsMissing(Firmware.Type.USB_HUB)

    /** A Nordic DFU package: manifest, init packet and application image. */
    private fun dfuPackage(image: ByteArray) = File(app.filesDir, "bluetooth.zip").apply {
        // manifest.json names application.bin and application.dat, so the entry names below must
        // match those in the manifest.
        ZipOutputStream(outputStream()).use { zip ->
            mapOf(
                "manifest.json" to """{"manifest":{"application":{"bin_file":"application.bin","dat_file":"application.dat"}}}""".toByteArray(),
                "application.dat" to ByteArray(32) { it.toByte() },
                "application.bin" to image,
            ).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }

    /** Asks for DFU mode, which the user then enters, and runs the service the library asks the system for. */
    private fun dfuUpdate(image: ByteArray): Outcome {
        val updater = updater(Firmware.Type.BLUETOOTH, dfuPackage(image))
        val outcome = object : Outcome(), OtaModeRequiredCallback {
            override fun onOtaModeRequired() = gimbal.enterDfuMode("MVG460 DFU")
        }
        updater.enableLog()
        updater.setCallback(outcome)
        updater.start()
        // peekNextStartedService leaves the intent queued, so nextStartedService below still
        // returns it.
        waitFor("the DFU service is asked for") { shadowOf(app).peekNextStartedService() != null }
        // startCommand passes flags 0 and start id 1 to the service built from that intent.
        Robolectric.buildService(DfuService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Allows 60 seconds here, against the 30 used by update.
        waitFor("the update ends", 60) { outcome.succeeded || outcome.failure != null }
        return outcome
    }

    @Test
    fun nordicDfuRunsToSuccess() {
        // 5000 bytes cycling 0 to 250, because of % 251.
        val image = ByteArray(5000) { (it % 251).toByte() }
        val outcome = dfuUpdate(image)
        assertTrue(outcome.failure, outcome.succeeded)
        assertArrayEquals(image, gimbal.firmware["dfu"])
        assertEquals(100 to 100, outcome.progress.last())
    }

    @Test
    fun nordicDfuFailsWhenAnObjectIsRefused() {
        // the second data object's Execute
        var executes = 0
        // Counts writes to DFU_CONTROL whose first byte is 0x04 and refuses only the third such
        // write; later ones pass.
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.DFU_CONTROL && data[0] == 0x04.toByte() && ++executes == 3 }
        val outcome = dfuUpdate(ByteArray(5000))
        // Only the error= prefix is checked, not the code after it.
        assertTrue(outcome.failure!!.startsWith("error="))
        assertEquals(null, gimbal.firmware["dfu"])
    }
}
