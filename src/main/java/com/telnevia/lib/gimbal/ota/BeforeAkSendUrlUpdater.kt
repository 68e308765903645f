/*
 * Runs a firmware update in which the device receives a download URL and fetches the image itself
 * over WiFi. doStart either reconnects or queries the bluetooth board version (request 35). The
 * version reply sends the URL (request 37), and the URL acknowledgement moves to state 17 and asks
 * the callback for WiFi setup. A WiFi-ready reply triggers the start command (86), after which
 * requests 75, 74 and 76 report progress, an error and the result. Progress depends on the shared
 * `state`, `progress` and `isWaitingForWifi` fields and on handler timeouts, each armed before a
 * request and removed when its reply arrives.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context

import cn.wandersnail.commons.util.StringUtils

import com.telnevia.lib.gimbal.data.KeyboardWifiState
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice

class BeforeAkSendUrlUpdater(context: Context, device: GimbalDevice, firmware: Firmware) : BaseSendUrlUpdater(context, device, firmware) {
    private var progress = 0

    /**
     * Value sent with request 86: GIMBAL maps to 2 and every other firmware type maps to 0.
     */
    private fun computeTargetType(): Int {
        return when (firmware.type) {
            Firmware.Type.GIMBAL -> 2
            else -> 0
        }
    }

    private fun queryBluetoothVersion() {
        logd("查询蓝牙板版本号")
        state = 14
        // The timeout is armed before sending, so a missing reply to request 35 makes the runnable
        // re-query through logAndInvoke.
        handler!!.postDelayed(bluetoothFirmwareVersionRespTimeoutRunnable, requestTimeoutMillis.toLong())
        communicator.generalRequestBuilder.apply {
            addRequest(GetRequest(35))
            buildAndExecGet()
        }
    }

    private fun sendDownloadUrl() {
        logd("发送下载链接：${url}")
        // State stays 14 here because the request 37 handler accepts the acknowledgement only in
        // state 14.
        handler!!.postDelayed(downloadUrlRespTimeoutRunnable, requestTimeoutMillis.toLong())
        communicator.generalRequestBuilder.apply {
            addRequest(SetRequest(37, url))
            buildAndExecSet()
        }
    }

    private fun updateProgress() {
        // Progress is reported out of 100, so a reported 42 reaches the callback as 42/100.
        onProgress { callback?.onProgress(progress, 100) }
    }

    override fun doStart() {
        isWaitingForWifi = false
        // An empty URL fails at once, with no reset and no onStart callback.
        if (url.isEmpty()) {
            onFail("无效的URL")
        } else {
            progress = 0
            reset()
            // Any connection state other than 2 reconnects first, and onDataChannelOpen continues
            // with the version query only when state is 20.
            if (device.gimbalConnectionState != 2) {
                reconnect(gimbal.connectionMap[device.id])
            } else {
                queryBluetoothVersion()
            }
            postToMain {
                callback?.onStart()
            }
        }
    }

    override fun onDataChannelOpen() {
        // A channel that reopens in any other state while updating cannot resume, so the update
        // fails.
        if (state == 20) {
            queryBluetoothVersion()
        } else if (isUpdating) {
            onFail("连接断开，并且在不支持继续的状态")
        }
    }

    override fun onDataReceive(data: ByteArray) {}
    override fun onDataWrite(success: Boolean, tag: String, data: ByteArray) {
        if (success && state == 17) {
            val hex = StringUtils.toHex(data)
            // Only a successful write in state 17 whose hex starts with this prefix arms the WiFi
            // wait. Removing the runnable before posting it again restarts the 20-second window on
            // each matching write.
            if (hex.startsWith("A5 5A 04 05")) {
                isWaitingForWifi = true
                handler!!.removeCallbacks(wifiTimeoutRunnable)
                handler!!.postDelayed(wifiTimeoutRunnable, 20000)
            }
        }
    }

    override fun onResponse(event: ResponseEvent) {
        if (event.result) {
            when (event.requestId) {
                // bluetooth board version
                35 -> {
                    logi("应答：蓝牙板版本号：${event.data}")
                    if (state == 14) {
                        setRetryCount(0)
                        handler!!.removeCallbacks(bluetoothFirmwareVersionRespTimeoutRunnable)
                        sendDownloadUrl()
                    }
                }
                // download URL acknowledged
                37 -> {
                    logi("应答：收到下载链接")
                    if (state == 14) {
                        state = 17
                        setRetryCount(0)
                        handler!!.removeCallbacks(downloadUrlRespTimeoutRunnable)
                        if (callback is SendUrlUpdater.Callback) {
                            postToMain {
                                (callback as SendUrlUpdater.Callback).onConfigureWifiRequired()
                            }
                        }
                    }
                }
                // keyboard WiFi state
                18 -> {
                    // WiFi replies count only inside the wait window and only with respType 0.
                    if (state == 17 && isWaitingForWifi && event.respType == 0) {
                        isWaitingForWifi = false
                        handler!!.removeCallbacks(wifiTimeoutRunnable)
                        val data = event.data as KeyboardWifiState
                        if (data.state == 1) {
                            //加2秒延迟
                            handler!!.postDelayed({
                                logd("发送开始升级指令")
                                state = 1
                                // Allows two minutes for the first progress report after the start
                                // command.
                                handler!!.postDelayed(timeoutRunnable, 2 * 60 * 1000L)
                                communicator.generalRequestBuilder.apply {
                                    addRequest(SetRequest(86, computeTargetType()))
                                    buildAndExecSet()
                                }
                            }, 2000)

                        } else {
                            // A WiFi state other than 1 is treated the same as the wait timing
                            // out.
                            wifiTimeoutRunnable.run()
                        }
                    }
                }
                // upgrade progress
                75 -> {
                    // The first progress report moves state 1 to 13, and each report pushes the
                    // timeout back to 60 seconds.
                    if (state == 1 || state == 13) {
                        state = 13
                        handler!!.removeCallbacks(timeoutRunnable)
                        handler!!.postDelayed(timeoutRunnable, 60000L)
                        setRetryCount(0)
                        progress = event.data as Int
                        updateProgress()
                    }
                }
                // upgrade error code
                74 -> {
                    if (state == 1 || state == 13) {
                        setRetryCount(0)
                        onFail("错误码=${event.data}")
                    }
                }
                // upgrade result code
                76 -> {
                    // A result arriving in state 2 or 3 is ignored.
                    if (state == 2 || state == 3) {
                        return
                    }
                    val errorCode = event.data as Int
                    // Progress 100 with code 0 completes, progress 80 with code 1 completes, and
                    // progress 80 with code 5 fails.
                    if (progress >= 100 || errorCode == 1) {
                        progress = 100
                        onCompleted()
                    } else {
                        onFail("结果码=${errorCode}")
                    }
                }
            }
        }
    }

    override fun updateProgressToComplete() {
        // Re-sends the current progress, which the result branch sets to 100 before calling
        // onCompleted.
        updateProgress()
    }

    /**
     * Each retry runnable re-issues its own request through logAndInvoke, which wraps the resend.
     */
    private val bluetoothFirmwareVersionRespTimeoutRunnable = Runnable {
        logAndInvoke("蓝牙板版本号应答超时") { queryBluetoothVersion() }
    }
    private val downloadUrlRespTimeoutRunnable = Runnable {
        logAndInvoke("下载链接应答超时") { sendDownloadUrl() }
    }
}
