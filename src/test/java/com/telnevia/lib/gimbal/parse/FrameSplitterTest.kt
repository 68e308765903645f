/*
 * Feeds raw byte chunks to the two frame splitters and records what their callbacks report. Each
 * test cuts a frame across calls, joins frames into one call and corrupts a checksum. It then
 * checks the frames emitted in order and that exactly one error was reported.
 */
package com.telnevia.lib.gimbal.parse

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.hex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameSplitterTest {
    /**
     * Records each callback in arrival order, so whole sequences can be compared.
     */
    private class Collector<T> : Splitter.SplitterCallback<T> {
        val frames = ArrayList<T>()
        val errors = ArrayList<String>()
        override fun onSuccess(cmd: T) {
            frames += cmd
        }

        override fun onError(error: String) {
            errors += error
        }
    }

    private val state = "A5 5A 03 03 1E 00 00 08 00 81 96 00 0C FE D2 04 50 44 1A"
    private val ack = "A5 5A 03 03 20 60 00 01 00 0A 59 AA"

    @Test
    fun xModemFramesAreRebuiltAcrossSplitAndJoinedPacketsAndBadChecksumsRejected() {
        val splitter = XModemFrameSplitter(Gimbal.getInstance())
        val collector = Collector<GimbalPacket>()
        splitter.callback = collector
        val bytes = com.telnevia.lib.gimbal.hex(state)
        // The state frame is cut after its seventh byte, so the splitter must hold the first chunk
        // until the rest arrives.
        splitter.parseBytes(bytes.copyOfRange(0, 7))
        splitter.parseBytes(bytes.copyOfRange(7, bytes.size))
        // An ack and a state frame in one chunk must yield two frames, ack first.
        splitter.parseBytes(com.telnevia.lib.gimbal.hex("$ack $state"))
        // Only the last checksum byte differs, so this chunk must produce the single error and no
        // frame.
        splitter.parseBytes(com.telnevia.lib.gimbal.hex(ack.replace("59 AA", "59 AB")))

        assertEquals(listOf(state, ack, state), collector.frames.map { it.rawFrame.hex() })
        val packet = collector.frames[1]
        assertEquals(0x20, packet.lengthField)
        assertEquals(3, packet.typeFlags)
        assertEquals("0A", packet.dataBytes.hex())
        assertEquals(1, collector.errors.size)
    }

    @Test
    fun checksumFramesOfBothHeadersAreSplitAndChecked() {
        val splitter = ChecksumFrameSplitter(Gimbal.getInstance())
        val collector = Collector<ByteArray>()
        splitter.callback = collector
        val reply = "A5 5A 03 06 03 12 04 7F 06 F6"
        val query = "55 AA 01 10 01 1F F8 61"
        val bytes = com.telnevia.lib.gimbal.hex("$reply $query")
        // Cutting after four bytes leaves the reply's body in the next chunk, which also carries
        // the whole query.
        splitter.parseBytes(bytes.copyOfRange(0, 4))
        splitter.parseBytes(bytes.copyOfRange(4, bytes.size))
        // 55 AA 00 03 frames carry a second length byte and a single checksum byte.
        splitter.parseBytes(com.telnevia.lib.gimbal.hex("55 AA 00 03 02 00 01 02 D9"))
        splitter.parseBytes(com.telnevia.lib.gimbal.hex(query.replace("F8 61", "F8 62")))
        // A stray first header byte just before a frame doesn't cost that frame.
        splitter.parseBytes(com.telnevia.lib.gimbal.hex("55 $query"))

        assertEquals(listOf(reply, query, "55 AA 00 03 02 00 01 02 D9 1E", query), collector.frames.map { it.hex() })
        assertEquals(1, collector.errors.size)
    }
}
