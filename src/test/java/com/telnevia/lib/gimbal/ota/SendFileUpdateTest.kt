package com.telnevia.lib.gimbal.ota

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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SendFileUpdateTest : GimbalSession() {
    /** Gimbal firmware, header version 1: type, 0xFE, 8 header bytes (one page on board A), the page. */
    private fun gimbalFirmware(): File {
        val header = byteArrayOf(1, 0xFE.toByte(), 0, 0, 1, 0, 0, 0, 0, 0)
        // The file is 1034 bytes: the 10 header bytes plus the 1024-byte page.
        return File(app.filesDir, "gimbal.bin").apply { writeBytes(header + ByteArray(1024) { (it * 7).toByte() }) }
    }

    private fun updater(file: File) =
        Gimbal.getInstance().updaterFactory.getUpdater(app, connect(), Firmware(Firmware.Type.GIMBAL, Uri.fromFile(file)))!!

    @Test
    fun akSendFileRunsToSuccess() {
        val file = gimbalFirmware()
        val outcome = update(updater(file))
        assertTrue(outcome.failure, outcome.succeeded)
        assertArrayEquals(file.readBytes().copyOfRange(2, file.length().toInt()), gimbal.firmware["ak-file"])
        assertEquals(9 to 9, outcome.progress.last())
    }

    @Test
    fun akSendFileFailsWhenABlockIsRefused() {
        // block 3's frame: A5 5A 03 <target> 11 20 <sub> <length> <index>
        gimbal.refuse = { uuid, data -> uuid == GimbalStandIn.UART_WRITE && data.size > 10 && data[4] == 0x11.toByte() && data[9] == 3.toByte() }
        val outcome = update(updater(gimbalFirmware()))
        // Only checks that the failure text contains 3.
        assertTrue(outcome.failure!!.contains("3"))
        assertEquals(null, gimbal.firmware["ak-file"])
    }

    @Test
    fun akSendFileFailsWhenTheFileIsMissing() {
        val outcome = update(updater(File(app.filesDir, "none.bin")))
        assertEquals("固件文件校验错误, 固件文件不存在", outcome.failure)
    }
}
