/*
 * Runs a firmware update in which the gimbal downloads the image itself from a URL. The flow moves
 * through a numeric state, and each step arms a timeout on handler. doStart reconnects or sends
 * the WiFi-upgrade support query (state 14). A supported reply asks the app to configure WiFi. The
 * password reply and a WiFi connection push lead to start-upgrade (state 1), then the URL (state
 * 12), then progress broadcasts (state 13), finishing (state 4) and a completion frame. Incoming
 * bytes pass through the frame splitter to SplitCallback, which dispatches each packet on
 * lengthField and checks the inherited state, so replies that arrive in another state are dropped.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.parse.GimbalPacket
import com.telnevia.lib.gimbal.parse.Splitter
import com.telnevia.lib.gimbal.parse.XModemFrameSplitter
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

/**
 * 使用应答协议发送URL升级
 */
class AkSendUrlUpdater(context: Context, device: GimbalDevice, firmware: Firmware) : BaseSendUrlUpdater(context, device, firmware) {
    /**
     * Step count taken from the second data byte of each progress broadcast. It starts at 1, so
     * updateProgressToComplete reports 100 of 100 even if no broadcast has arrived.
     */
    private var progress = 1
    /**
     * Turns the raw chunks passed in by onDataReceive into packets and hands each one to
     * SplitCallback, which is wired up in the init block below.
     */
    private val responseParser = XModemFrameSplitter(gimbal)
    /**
     * Builds the raw start-upgrade and download-URL packets, which are written directly to
     * gimbal.writerHolder rather than through the general request builder.
     */
    private val packetEncoder = RequestSender()
    
    init {
        responseParser.callback = SplitCallback()
    }

    /**
     * 是否支持WIFI升级应答超时检查
     */
    private val isSupportUpgradeRespTimeoutRunnable = Runnable {
        // Fires only if no support reply removed it first, and hands the re-query to logAndInvoke.
        // The re-query posts this timeout again.
        logAndInvoke("是否支持wifi升级应答超时") {
            queryWifiUpgradeSupport()
        }
    }
    /**
     * 开始升级超时检查
     */
    private val startRespTimeoutRunnable = Runnable {
        logAndInvoke("开始应答超时") {
            sendStartUpgrade()
        }
    }
    /**
     * Posted by sendDownloadUrl and removed by the download-URL reply in state 12. When it fires,
     * the URL is resent, which arms the timeout once more.
     */
    private val downloadUrlRespTimeoutRunnable = Runnable {
        logAndInvoke("下载链接应答超时") {
            sendDownloadUrl()
        }
    }
    /**
     * 等待升级完成广播超时检测
     */
    private val completeTimeoutRunnable = Runnable { onFail("升级完成广播应答超时") }

    /**
     * Most branches act only in the state that the matching request set. A reply that arrives late
     * or out of order therefore falls through without effect.
     */
    private inner class SplitCallback : Splitter.SplitterCallback<GimbalPacket> {
        override fun onSuccess(result: GimbalPacket) {
            try {
                when(result.lengthField) {
                    12 -> {
                        if (state == 14) {
                            logi("应答：设置WiFi名称" + if (result.dataBytes[0] == (0).toByte()) "成功" else "失败")
                        }
                    }

                    13 -> {
                        if (state == 14 && result.dataBytes[0] == (0).toByte()) {
                            logi("应答：设置WiFi密码" + if (result.dataBytes[0] == (0).toByte()) "成功" else "失败")
                            logd("等待WiFi连接状态推送...")
                            // The password was accepted, so a WiFi state push is expected next.
                            // That push is honoured only while this flag is set, and it must
                            // arrive within 20 s.
                            isWaitingForWifi = true
                            handler!!.removeCallbacks(wifiTimeoutRunnable)
                            handler!!.postDelayed(wifiTimeoutRunnable, 20000)
                        }
                    }

                    4 -> {
                        // 处理WiFi连接状态推送
                        if (state == 14 && isWaitingForWifi && result.typeFlags == 0) {
                            isWaitingForWifi = false
                            handler!!.removeCallbacks(wifiTimeoutRunnable)
                            // The push counts as connected only when the first data byte is 1. Any
                            // other value takes the failure path below.
                            val connected = result.dataBytes[0] == (1).toByte()
                            if (connected) {
                                logi("应答：WiFi连接成功")
                                // WiFi连接成功后，等待2秒再发送开始升级指令
                                handler!!.postDelayed(object : Runnable {
                                    override fun run() {
                                        sendStartUpgrade()
                                    }
                                }, 2000)
                            } else {
                                // A failed join counts as a timeout, so the user can try again.
                                wifiTimeoutRunnable.run()
                            }
                        }
                    }

                    65 -> {
                        if (14 == state) {
                            // In this reply, 0 in the first data byte means supported.
                            val supported = result.dataBytes[0] == (0).toByte()
                            logi("应答：是否支持WIFI升级，" + (if (supported) "支持" else "不支持"))
                            // 移除是否支持WIFI升级应答超时
                            handler!!.removeCallbacks(isSupportUpgradeRespTimeoutRunnable)
                            if (supported) {
                                // 支持WIFI升级，发送设置请求，并通知需要配置WiFi
                                val builder = communicator.generalRequestBuilder
                                // No timeout is posted for this step. The flow waits for the app
                                // to configure WiFi and resumes with the WiFi password reply.
                                builder.addRequest(SetRequest(66))
                                builder.buildAndExecSet()
                                if (callback is SendUrlUpdater.Callback) {
                                    postToMain { (callback as SendUrlUpdater.Callback).onConfigureWifiRequired() }
                                }
                            } else {
                                onFail("不支持wifi升级")
                            }
                        }
                    }

                    16 -> {
                        logi("应答：开始升级，code=" + result.dataBytes[0])
                        if (1 == state) {
                            // 移除开始升级应答超时
                            handler!!.removeCallbacks(startRespTimeoutRunnable)
                            // A non-zero code resends only while retries remain; otherwise the
                            // update fails.
                            if (result.dataBytes[0] != (0).toByte()) {
                                // 尝试重新开始
                                if (checkRetryLimit()) {
                                    sendStartUpgrade()
                                }
                            } else {
                                // Resetting the shared retry counter gives the URL step its full
                                // allowance of retries.
                                setRetryCount(0)
                                // 开始下载URL处理，新的状态，有新的超时
                                sendDownloadUrl()
                            }
                        }
                    }

                    66 -> {
                        logi("应答：下载链接，code=" + result.dataBytes[0])
                        if (12 == state) {
                            // 删除下发下载链接应答超时
                            handler!!.removeCallbacks(downloadUrlRespTimeoutRunnable)
                            if (result.dataBytes[0] == (0).toByte()) {
                                setRetryCount(0)
                                // 等待正式升级广播，新的超时
                                state = 13
                                // The first wait for a progress broadcast is four request timeouts
                                // long. Later waits use a fixed 30 s.
                                handler!!.postDelayed(timeoutRunnable, requestTimeoutMillis * 4L)
                            } else {
                                // 尝试重新发送下载链接
                                if (checkRetryLimit()) {
                                    sendDownloadUrl()
                                }
                            }
                        }
                    }

                    67 -> {
                        if (13 == state) {
                            handler!!.removeCallbacks(timeoutRunnable)
                            // 广播正式升级的带进度及阶段状态
                            val percent = GimbalCommandUtils.bytesToInt(false, result.dataBytes[3], result.dataBytes[4])
                            val step = result.dataBytes[0].toInt()
                            progress = result.dataBytes[1].toInt()
                            if (result.dataBytes[2] == (0).toByte()) {
                                setRetryCount(0)
                                // Steps count from 1. Worked example: step 2 of progress 3 at
                                // percent 50 gives current 150 and total 300, so each step fills
                                // one hundredth-range of the bar.
                                val current = (step - 1) * 100 + percent
                                val total = progress * 100
                                // 广播带进度
                                onProgress { callback?.onProgress(current, total) }
                                // 所有进度都已经提供
                                if (percent >= 100 && step >= progress) {
                                    logd("正在等待完成...")
                                    state = 4
                                    // 进入等待完成广播状态
                                    postToMain { callback?.onFinishing() }
                                    // From here, only the completion frame or this timeout ends
                                    // the update.
                                    handler!!.postDelayed(completeTimeoutRunnable, finishingTimeoutMillis.toLong())
                                } else {
                                    // 进入最新的超时，直到带进度或完成
                                    handler!!.postDelayed(timeoutRunnable, 30000)
                                }
                            } else {
                                onFail("错误码=$percent")
                            }
                        }
                    }

                    58 -> {
                        logi("应答：升级完成")
                        // The completion frame is accepted in any state except 2 and 3, not only
                        // after finishing.
                        handler!!.removeCallbacks(completeTimeoutRunnable)
                        // 状态为2或3时不处理升级完成广播
                        if (2 != state && 3 != state) {
                            onCompleted()
                        }
                    }

                    else -> {

                    }
                }
            } catch (e: Exception) {
                // A frame with too few data bytes ends up here. It is only logged, so the timeout
                // already pending for the current state still fires and resends.
                loge("解析异常: ${e.message}, 数据：${StringUtils.toHex(result.rawFrame)}")
            }
        }

        override fun onError(error: String) {
            // Splitter errors are only logged and leave the state unchanged.
            loge(error)
        }
    }

    /**
     * 查询是否支持通过WIFI切换升级，也是应答
     */
    private fun queryWifiUpgradeSupport() {
        logd("查询是否支持WIFI升级")
        state = 14
        // The timeout is posted before the request is built, so it is armed even if sending does
        // nothing.
        handler!!.postDelayed(isSupportUpgradeRespTimeoutRunnable, requestTimeoutMillis.toLong())
        val builder = communicator.generalRequestBuilder
        builder.addRequest(GetRequest(65, firmware.type))
        builder.buildAndExecGet()
    }

    override fun onDataChannelOpen() {
        // Only state 20 resumes with the support query when the data channel opens. While an
        // update is running in any other state, the reopen is treated as a failure.
        if (20 == state) {
            queryWifiUpgradeSupport()
        } else if (isUpdating) {
            onFail("连接断开，并且在不支持继续的状态")
        }
    }

    override fun onDataReceive(data: ByteArray) {
        // All parsing is left to the splitter, which reports each packet to SplitCallback.
        responseParser.parseBytes(data)
    }

    private fun sendStartUpgrade() {
        logd("发送开始升级指令")
        // State 1 is the only state in which the start reply is acted on.
        state = 1
        handler!!.postDelayed(startRespTimeoutRunnable, requestTimeoutMillis.toLong())
        val packet = packetEncoder.buildPacket(0x06, 1, 16, 0, firmware.type.value.toByte(), 0, 0)
        // If writerHolder is null, nothing is written, but the timeout posted above still fires
        // and resends.
        gimbal.writerHolder?.write(GimbalCommandUtils.buildCommandKey(16, -1, 1), device, *packet)
    }

    private fun sendDownloadUrl() {
        logd("发送下载链接：$url")
        state = 12
        handler!!.postDelayed(downloadUrlRespTimeoutRunnable, requestTimeoutMillis.toLong())
        // The URL is appended after the header fields as UTF-8, the Kotlin default for
        // toByteArray.
        val packet = packetEncoder.buildPacket(0x06, 1, 66, 0, *url.toByteArray())
        gimbal.writerHolder?.write(GimbalCommandUtils.buildCommandKey(66, -1, 2), device, *packet)
    }

    override fun doStart() {
        // An empty URL fails at once, before reset runs and before onStart is posted.
        if (url.isEmpty()) {
            onFail("无效的URL")
        } else {
            reset()
            // Cleared so that a WiFi push left over from an earlier run is not taken as a
            // connection result.
            isWaitingForWifi = false
            logd("固件类型：" + firmware.type.descriptionCn)
            postToMain { callback?.onStart() }
            // With connection state 2, the support query goes out at once. Otherwise, a reconnect
            // is requested using the gimbal's connection entry for this device id.
            if (device.gimbalConnectionState != 2) {
                reconnect(gimbal.connectionMap.get(device.id))
            } else {
                queryWifiUpgradeSupport()
            }
        }
    }

    override fun updateProgressToComplete() {
        // Reports a full bar sized by the last step count. For example, progress 3 gives 300 of
        // 300, the same total the progress broadcasts use.
        postToMain { callback?.onProgress(progress * 100, progress * 100) }
    }
}
