/*
 * Parses incoming gimbal bytes for one device on its own handler thread and keeps the results in a
 * per-device cache. Subclasses implement onParse, which postData runs on the parser thread once
 * start has created it. handleFrames splits type-length payloads into firmware versions and update
 * modes, and dispatchEvent advances the gimbal's request processor and broadcasts the response.
 * start replaces any parser registered under the same device id and, over a BLE requester, fills
 * the cache from a firmware info read. updateZoomState smooths raw zoom readings before they are
 * published.
 */
package com.telnevia.lib.gimbal.parse

import android.os.Handler
import android.os.HandlerThread
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.callback.ByteArrayCallback
import com.telnevia.lib.gimbal.data.State
import com.telnevia.lib.gimbal.data.ZoomState
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.entity.UpdateModes
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.BleExternalRequester
import com.telnevia.lib.gimbal.request.Request2
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils
import java.nio.ByteBuffer

abstract class BaseParser(
    protected val gimbal: Gimbal,
    val device: GimbalDevice,
) {
    val state = State()
    /**
     * Last published zoom state; it stays 0 until updateZoomState picks another value.
     */
    private var zoomState = 0
    /**
     * Sliding window of the last ten raw zoom readings, oldest first.
     */
    private val zoomCache = ArrayList<Int>()

    private var parserThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * resetCache replaces the whole cache, while handleFrames and the firmware read in start fill
     * it in place.
     */
    var cache = Cache(device)
        protected set

    /**
     * Wraps a parsed result for the request that asked for it: set requests are marked 1, all
     * others 2, and the flag is passed as true.
     */
    protected fun createResponseEvent(request: Request2, result: Any?): ResponseEvent {
        return ResponseEvent(
            device,
            request.tag,
            request.mode,
            if (request.isSet) 1 else 2,
            true,
            result,
        )
    }

    fun resetCache() {
        cache = Cache(device)
    }

    protected fun dispatchEvent(request: Request2?, event: ResponseEvent) {
        if (request != null) {
            // Only a reply to a request moves the request processor on; unsolicited events are
            // just broadcast.
            gimbal.requestProcessor.advance(true, event)
        }
        gimbal.internalObservable.dispatchResponse(event)
    }

    protected abstract fun onParse(data: ByteArray)

    /**
     * data is walked frame by frame, and raw is only attached to the dispatched event. Parsing
     * stops at the first frame whose length is larger than the bytes left, so a truncated tail is
     * ignored rather than read past the end of the buffer.
     */
    protected fun handleFrames(request: Request2?, data: ByteArray, raw: ByteArray) {
        val byteBuffer = ByteBuffer.wrap(data)

        // Each frame: 2-byte type, 2-byte length, then the payload
        while (byteBuffer.remaining() > 4) {
            val type = GimbalCommandUtils.bytesToInt(false, byteBuffer.get(), byteBuffer.get())
            val length = GimbalCommandUtils.bytesToInt(false, byteBuffer.get(), byteBuffer.get())
            if (length < 0 || length > byteBuffer.remaining()) {
                break
            }
            val content = ByteArray(length).also { byteBuffer.get(it) }
            // The whole payload is folded into one int. For types 4 to 6 the raw bytes are stored
            // instead of this value, and unknown types are skipped once their payload has been
            // consumed.
            val value = GimbalCommandUtils.bytesToInt(false, *content)

            when (type) {
                1 -> cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.GIMBAL, value))
                2 -> cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.KEYBOARD, value))
                3 -> cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.BLUETOOTH, value))
                4, 5, 6 -> {
                    // Update modes are created lazily and are shared with the firmware read in
                    // start.
                    if (cache.updateModes == null) {
                        cache.updateModes = UpdateModes()
                    }
                    cache.updateModes!!.put(type, content)
                }
            }
        }

        // This fires whenever the cache holds update modes, including modes from earlier calls or
        // from start, not only when this data carried frames 4 to 6. Without a request nothing is
        // dispatched.
        cache.updateModes?.takeIf { request != null }?.let { modes ->
            dispatchEvent(request, createResponseEvent(request!!, modes).setRaw(raw))
        }
    }

    /**
     * If start has not run, handler is null and the data is dropped. Empty arrays are filtered on
     * the parser thread, so onParse never receives them.
     */
    fun postData(data: ByteArray) {
        handler?.post {
            if (data.isNotEmpty()) {
                onParse(data)
            }
        }
    }

    /**
     * Returns true when no event was sent, which happens only when the state stays at 0.
     */
    protected fun updateZoomState(zoomin: Int, zoomSpeed: Int): Boolean {
        zoomCache.add(zoomin)
        if (zoomCache.size > 10) {
            zoomCache.removeAt(0)
        }

        // -1 means not yet set; -2 means the recent readings disagree.
        var mostFrequent = -1
        var zoomInCount = 0
        var zoomOutCount = 0

        // The last three entries decide when they agree; otherwise the majority of the cache does
        zoomCache.forEachIndexed { index, value ->
            if ((index >= zoomCache.size - 3 || zoomCache.size < 4) && mostFrequent != -2) {
                // Only the last three entries vote here, or every entry while fewer than four are
                // held, and a single mismatch pins the result at -2. Example: the window [1, 2, 2,
                // 2] gives 2, while [1, 1, 2, 0, 2] gives -2, so the counts 2 and 2 decide and
                // fall through to 2.
                mostFrequent = if (mostFrequent != -1 && mostFrequent != value) -2 else value
            }
            when (value) {
                1 -> zoomInCount++
                2 -> zoomOutCount++
            }
        }

        // Ties and windows with no 1s or 2s fall to 2. Values other than 1 and 2 can only win when
        // the recent entries agree on them.
        val newZoomState = if (mostFrequent >= 0) {
            mostFrequent
        } else if (zoomInCount > zoomOutCount) {
            1
        } else {
            2
        }

        // Repeated 0 readings while already at 0 are not rebroadcast; every other result is
        // dispatched, even an unchanged 1 or 2.
        val ignored = zoomState == 0 && newZoomState == zoomState
        if (!ignored) {
            gimbal.internalObservable.dispatchResponse(ResponseEvent(device, 40, 0, ZoomState(newZoomState, zoomSpeed)))
        }
        zoomState = newZoomState
        return ignored
    }

    fun start() {
        // Any parser already registered under this device id is stopped first, so a restart does
        // not leave the previous thread running.
        gimbal.removeParser(device.id)?.stop()
        // A new thread is created on every start, and stop quits it.
        parserThread = HandlerThread("Parser").apply {
            start()
        }
        handler = Handler(parserThread!!.looper)
        gimbal.addParser(this)

        val externalRequester = gimbal.communicator?.externalRequester()
        if (externalRequester is BleExternalRequester) {
            externalRequester.readFirmwareInfoCharacteristic(device, object : ByteArrayCallback {
                override fun onCall(data: ByteArray?) {
                    data?.let {
                        try {
                            // Byte layout read here: bytes 0-1 hold the gimbal version, bytes 2-3
                            // the keyboard version, byte 5 update mode 4 and byte 7 update mode 5.
                            // A shorter array throws inside the try, which keeps any values
                            // already stored and logs the exception.
                            cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.GIMBAL, GimbalCommandUtils.bytesToInt(false, it[0], it[1])))
                            cache.setFirmwareVersion(FirmwareVersion(Firmware.Type.KEYBOARD, GimbalCommandUtils.bytesToInt(false, it[2], it[3])))
                            if (cache.updateModes == null) {
                                cache.updateModes = UpdateModes()
                            }
                            cache.updateModes!!.put(4, byteArrayOf(it[5]))
                            cache.updateModes!!.put(5, byteArrayOf(it[7]))
                        } catch (e: Exception) {
                            gimbal.logger.log(6, "\u80fd\u529b\u7279\u5f81\u503c[347f7608]\u89e3\u6790\u5f02\u5e38", e)
                        }
                    }
                }
            })
        }
    }

    fun stop() {
        // Quitting the looper ends parsing; handler still points at it, so later postData calls no
        // longer reach onParse.
        parserThread?.quit()
        gimbal.removeParser(device.id)
    }
}
