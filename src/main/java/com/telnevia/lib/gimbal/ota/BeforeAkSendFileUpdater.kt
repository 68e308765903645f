/*
 * Streams a firmware file to a gimbal over a byte-level command protocol. doStart reads the file
 * into 1024-byte pages grouped per board, then an integer `state` drives the sequence:
 * start/reboot or size/header packets, each page as 16-byte blocks, a CRC check per page,
 * chip-switch commands between boards, and optionally a final SHA-256. Incoming bytes pass through
 * the frame splitter into handleResponse, which dispatches on the first four bytes, while write
 * completions in onDataWrite advance block by block. Each request arms a timeout Runnable on the
 * shared handler that the matching reply removes; onDataChannelOpen resumes from the current state
 * after reconnecting.
 */
package com.telnevia.lib.gimbal.ota

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import cn.wandersnail.commons.util.MathUtils
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.UpdateModes
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.parse.ChecksumFrameSplitter
import com.telnevia.lib.gimbal.parse.Splitter
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.GimbalCommandUtils

internal class BeforeAkSendFileUpdater(
    context: Context, device: GimbalDevice, firmware: Firmware
) : BaseSendFileUpdater(context, device, firmware) {
    /**
     * Incoming bytes accumulate here until a full frame is found; each frame goes to
     * handleResponse, and splitter errors are only logged.
     */
    private val parser = ChecksumFrameSplitter(gimbal).apply {
        callback = object : Splitter.SplitterCallback<ByteArray> {
            override fun onSuccess(cmd: ByteArray) {
                handleResponse(cmd)
            }

            override fun onError(error: String) {
                loge(error)
            }
        }
    }
    /**
     * One inner list per board, in file order, each holding pages of exactly 1024 bytes;
     * non-gimbal firmware produces a single list, so index 0 always exists after a successful
     * doStart.
     */
    private val firmwareData: ArrayList<ArrayList<ByteArray>> = ArrayList()
    /**
     * First 8 bytes of a gimbal firmware file; bytes 2-3, 4-5 and 6-7 give per-board page counts
     * in doStart, and all 8 are copied unchanged into the header packet.
     */
    private val firmwareHeader = ByteArray(8)

    //当前的页索引
    private var currentPageIndex = 0

    //当前是第几个板子
    private var currentMcuIndex = 0
    /**
     * The current page cut into 64 blocks of 16 bytes; rebuilt on every sendPage call.
     */
    private val pageBlocks = ArrayList<ByteArray>()

    //最后一次发送数据的块索引
    private var lastSentBlock = 0
    /**
     * Advanced only by a successful block write in onDataWrite, so a timeout or failed write
     * resends the same index and counts as a retry in sendNextBlock.
     */
    private var currentBlockIndex = 0 //当前块索引
    /**
     * Reset whenever a new block index is sent; reaching 30 sends of one block fails the update.
     */
    private var blockRetryCount = 0 //块发送失败后的重取次数
    /**
     * Shared by the reboot, size, switch-chip and SHA timeouts via checkRetryLimit; only the
     * reboot reply and reset clear it, so retries in later steps add up.
     */
    private var requestRetryCount = 0
    /**
     * Set in doStart from the firmware type; selects header versus size packet, multi-board
     * splitting and the checksum payload form.
     */
    private var gimbalFirmware = false
    /**
     * Stays null until a "55 AA 01 14" reply for board 0's last page carries a flag; only true
     * triggers the SHA-256 step.
     */
    private var needSha256Verify: Boolean? = null
    /**
     * False for the listed models; for them no switch-chip packet is written, so the switch
     * timeout drives progress instead.
     */
    private val isSupportedModel = isModelSupported(device)
    /**
     * Filled in onPageWritten right before sendSha256, which dereferences it; a SHA timeout
     * resends the same value.
     */
    private var finalSha256: ByteArray? = null
    /**
     * Last target byte reported by a switch reply, used to drop duplicate replies for the same
     * target.
     */
    private var targetMcu = 0
    /**
     * Set from the UpdateModes query or by a "55 AA 00 AA" reboot reply; chooses the switch
     * command id and whether timeouts retry or simply move on.
     */
    private var switchWithTarget = false
    /**
     * With targets the start command is retried under the retry limit; otherwise the reboot is
     * assumed done and the header is sent.
     */
    private val rebootTimeoutTask = Runnable {
        loge("云台重启成功指令应答超时")
        if (switchWithTarget) {
            if (checkRetryLimit("云台不应答云台重启成功指令")) {
                sendStartCommand()
            }
        } else {
            sendFirmwareHeader()
        }
    }
    /**
     * With targets the size or header packet is resent; otherwise the missing reply is treated as
     * accepted and pages start.
     */
    private val firmwareSizeTimeoutTask = Runnable {
        loge("固件大小应答超时")
        if (switchWithTarget) {
            if (checkRetryLimit("云台不应答固件大小")) {
                if (gimbalFirmware) {
                    sendFirmwareHeader()
                } else {
                    sendFirmwareSize()
                }
            }
        } else {
            moveToNextMcu()
        }
    }
    /**
     * Posted one second after each block write; if no write callback arrives the unchanged index
     * is resent.
     */
    private val blockAckTimeoutTask = Runnable {
        loge("块发送结果回调超时")
        sendNextBlock()
    }
    private val sha256TimeoutTask = Runnable {
        loge("SHA256校验应答超时")
        if (checkRetryLimit("SHA256校验应答超时达到次数限制")) {
            sendSha256()
        }
    }
    /**
     * Without targets the switch is assumed to have happened and the current board's page 0 is
     * sent.
     */
    private val switchChipTimeoutTask = Runnable {
        loge("切换芯片指令应答超时")
        retransmitCount++
        if (switchWithTarget) {
            if (checkRetryLimit("切换芯片指令应答超时达到次数限制")) {
                sendSwitchChipCommand()
            }
        } else {
            sendPage(0)
        }
    }
    /**
     * Posted two seconds after the size reply before pages start.
     */
    private val nextStepTask = Runnable {
        moveToNextMcu()
    }
    /**
     * Resends the whole current page; sendPage counts the repeat in sentCount.
     */
    private val pageVerifyTimeoutTask = Runnable {
        loge("页校验请求应答超时，重发当前页")
        retransmitCount++
        sendPage(currentPageIndex)
    }
    /**
     * Armed after the last page is confirmed when no SHA check is required; completes even if no
     * final result ever arrives.
     */
    private val upgradeResultTimeoutTask = Runnable {
        loge("升级结果应答超时，但最后一页已应答写入成功，仍然判定为升级成功")
        onCompleted()
    }

    /**
     * Base-class timing: 50 ms between packets and 10 s for each request timeout.
     */
    init {
        packageWriteDelayMillis = 50
        requestTimeoutMillis = 10000
    }

    /**
     * Counts blocks across all boards, with earlier boards counted as fully sent. Example with
     * 16-byte blocks (64 per page), boards of 10, 5 and 3 pages, at board 1 page 2 block 8: sent =
     * 2*64+8+10*64 = 776, total = 18*64 = 1152.
     */
    private fun updateProgress(complete: Boolean) {
        if (callback != null) {
            val blocksPerPage = 1024 / blockSize
            val currentSentBlocks = currentPageIndex * blocksPerPage + currentBlockIndex
            var totalBlocks = 0
            var sentBlocks = currentSentBlocks
            for ((i, mcuData) in firmwareData.withIndex()) {
                val mcuBlocks = mcuData.size * blocksPerPage
                if (i < currentMcuIndex) {
                    sentBlocks += mcuBlocks
                }
                totalBlocks += mcuBlocks
            }
            onProgress(complete) { callback!!.onProgress(if (complete) totalBlocks else sentBlocks, totalBlocks) }
        }
    }

    /**
     * The timeout is armed before writing so that a fast reply can still cancel it.
     */
    private fun sendPageRequest(vararg data: Byte) {
        handler!!.postDelayed(pageVerifyTimeoutTask, requestTimeoutMillis.toLong())
        writePacket("55 AA 01 03", *data)
    }

    private fun isModelSupported(device: GimbalDevice): Boolean {
        return !listOf("SPG", "SPG C", "SPG Live", "SPG Plus", "Vimble C", "G360", "G5GS", "G5", "MG", "WG2").contains(device.properties.model)
    }

    /**
     * Pre-increments, so the first four calls return true; the fifth fails the update and returns
     * false so the caller stops retrying.
     */
    private fun checkRetryLimit(reason: String): Boolean {
        return if (++requestRetryCount > 4) {
            onFail(reason)
            false
        } else {
            true
        }
    }

    /**
     * Layout: 4 command bytes, a payload-length byte, the payload, then a 2-byte CRC over the
     * bytes from index 2 up to the checksum. Example: 3 payload bytes give a 10-byte packet, byte
     * 4 = 3, data at 5-7, CRC over bytes 2-7 into bytes 8-9.
     */
    private fun buildPacket(cmdId: String, vararg data: Byte): ByteArray {
        val length = data.size + 7
        val packet = ByteArray(length)
        GimbalCommandUtils.hexToBytes(cmdId, 4).copyInto(packet)
        packet[4] = data.size.toByte()
        data.copyInto(packet, destinationOffset = 5)
        val checksum = calcCrc(packet.copyOfRange(2, length - 2))
        val checksumBytes = MathUtils.numberToBytes(false, checksum.toLong(), 2)
        packet[length - 2] = checksumBytes[0]
        packet[length - 1] = checksumBytes[1]
        return packet
    }

    /**
     * Nothing is written before initialization or without a writer; cmdId doubles as the write
     * tag.
     */
    private fun writePacket(cmdId: String, vararg data: Byte) {
        if (isInitialized) {
            gimbal.writerHolder?.write(cmdId, device, *buildPacket(cmdId, *data))
        }
    }

    /**
     * Dispatches on the first four bytes as hex text; unknown ids are ignored and any exception
     * while reading fields is logged and the frame dropped.
     */
    private fun handleResponse(data: ByteArray) {
        gimbal.logger.log(Log.DEBUG, "收到数据：" + StringUtils.toHex(data))
        if (isInitialized && data.size >= 4) {
            val cmdId = StringUtils.toHex(data.copyOf(4)).trim()
            try {
                when (cmdId) {
                    "55 AA 01 05" -> {
                        // Counted only while in state 5; state 9 marks the wait before pages
                        // start, and reconnecting in state 9 resends the current page.
                        if (state == 5) {
                            logi("应答：固件大小")
                            handler!!.removeCallbacks(firmwareSizeTimeoutTask)
                            state = 9
                            handler!!.postDelayed(nextStepTask, 2000)
                        } else {
                            logi("应答：固件大小。已处理，忽略")
                        }
                    }

                    "55 AA 00 03" -> {
                        // Byte 6 carries the confirmed page number.
                        val n = data[6].toInt() and 0xFF
                        if (state != 7) {
                            logi("应答：第" + n + "页写入成功，状态不符，忽略")
                            return
                        }
                        logi("应答：第" + n + "页写入成功")
                        handler!!.removeCallbacks(pageVerifyTimeoutTask)
                        // onPageWritten(currentPageIndex - 1) sets the cursor back to the same
                        // page and resends it; e.g. current 4 and confirmed 2 gives
                        // onPageWritten(3), which sends page 4.
                        if (!isPageValid(n) || n < currentPageIndex) {
                            logw("应答写入成功的页不存在或小于当前页，重发当前页")
                            onPageWritten(currentPageIndex - 1)
                            return
                        }
                        onPageWritten(n)
                    }

                    "55 AA 01 03", "55 AA 01 08", "55 AA 01 16" -> {
                        logi("应答：升级成功")
                        // Clears every pending timeout and posted task on the handler before
                        // deciding; states 2 and 3 then end here without completing.
                        handler!!.removeCallbacksAndMessages(null)
                        if (state == 2 || state == 3) {
                            return
                        }
                        onCompleted()
                        return
                    }

                    "55 AA 01 04", "55 AA 01 15" -> {
                        // The device asks for the current page again; this counts toward the
                        // 15-send limit in sendPage.
                        handler!!.removeCallbacks(pageVerifyTimeoutTask)
                        logw("应答：请求重发当前页")
                        retransmitCount++
                        sendPage(currentPageIndex)
                    }

                    "55 AA 01 06" -> {
                        if (data.size >= 6) {
                            handler!!.removeCallbacks(pageVerifyTimeoutTask)
                            // Byte 5 is the requested page; an index past the current board's
                            // pages moves on to the next board.
                            val n2 = data[5].toInt() and 0xFF
                            if (state != 7 && state != 6) {
                                logw("应答：请求发送第" + n2 + "页，状态不符，忽略")
                                return
                            }
                            logw("应答：请求发送第" + n2 + "页")
                            if (isPageValid(n2)) {
                                retransmitCount++
                                sendPage(n2)
                                return
                            }
                            loge("请求发送的页码不存在")
                            currentMcuIndex++
                            sendSwitchChipCommand()
                        }
                    }

                    "55 AA 01 07" -> {
                        logw("应答：请求重发切换芯片")
                        // The pending switch timeout is dropped first so only one is armed after
                        // resending.
                        handler!!.removeCallbacks(switchChipTimeoutTask)
                        sendSwitchChipCommand()
                    }

                    "55 AA 01 13" -> {
                        // Only rejects the update while the size/header reply is awaited.
                        if (state == 5) {
                            onFail("不支持升级")
                        }
                    }

                    "55 AA 01 14" -> {
                        // Byte 4 is the payload length, byte 5 the page and byte 6 the SHA flag;
                        // the flag is captured before the state check, and only for the last page
                        // of board 0.
                        val pageId = data[5].toInt() and 0xFF
                        if (data[4] >= 2 && firmwareData[0].size == pageId + 1) {
                            needSha256Verify = data[6].toInt() == 1
                        }
                        if (state != 7 || data.size < 6) {
                            logi("应答：第" + pageId + "页写入成功，状态不符，忽略")
                            return
                        }
                        val shaDesc = when (needSha256Verify) {
                            null -> ""
                            true -> "，需要sha256校验"
                            false -> "，不需要sha256校验"
                        }
                        logi("应答：第" + pageId + "页写入成功" + shaDesc)
                        handler!!.removeCallbacks(pageVerifyTimeoutTask)
                        // Same fallback as the other page reply: an invalid or earlier page makes
                        // the current page be resent.
                        if (pageId >= currentPageIndex && isPageValid(pageId)) {
                            onPageWritten(pageId)
                            return
                        }
                        logw("应答写入成功的页不存在或小于当前页，重发当前页")
                        onPageWritten(currentPageIndex - 1)
                        return
                    }

                    "55 AA 04 02" -> {
                        // Byte 5 is the result; only 1 in state 16 completes the update.
                        val result = data[5]
                        handler!!.removeCallbacks(sha256TimeoutTask)
                        if (state == 16) {
                            if (result.toInt() == 1) {
                                logi("应答：SHA校验成功")
                                onCompleted()
                            } else {
                                onFail("SHA检验不过")
                            }
                        } else {
                            logi("应答：SHA校验结果，code = $result，状态不符，忽略")
                        }
                    }

                    "55 AA 00 08" -> {
                        // Only handled while a switch is pending and boards remain. In target mode
                        // byte 6 names the board: 66 maps to index 1, 67 to 2, anything else to 0;
                        // boards not marked for update are skipped, and skipping board 2 finishes
                        // the update.
                        if (state == 8 && currentMcuIndex < firmwareData.size) {
                            handler!!.removeCallbacks(switchChipTimeoutTask)
                            if (switchWithTarget) {
                                val target = data[6].toInt() and 0xFF
                                if (targetMcu == target) {
                                    logi("应答：切换芯片成功。目标：0x" + Integer.toHexString(target) + "。已处理，忽略")
                                    return
                                }
                                targetMcu = target
                                logi("应答：切换芯片成功。目标：0x" + Integer.toHexString(target))
                                currentMcuIndex = if (target == 66) 1 else if (target == 67) 2 else 0
                                if (currentMcuIndex == 1) {
                                    if (!firmware.isNeedUpdate(1)) {
                                        currentMcuIndex++
                                        sendSwitchChipCommand()
                                        return
                                    }
                                } else if (currentMcuIndex == 2 && !firmware.isNeedUpdate(2)) {
                                    onCompleted()
                                    return
                                }
                            } else {
                                logi("应答：切换芯片成功")
                            }
                            sendPage(0)
                        } else {
                            logi("应答：切换芯片成功。已处理，忽略")
                        }
                    }

                    "55 AA 00 00", "55 AA 00 AA" -> {
                        // Either reboot reply clears the retry counter; the "00 AA" form also
                        // turns on target mode for later switches.
                        if (cmdId == "55 AA 00 AA") {
                            switchWithTarget = true
                        }
                        requestRetryCount = 0
                        if (state == 1) {
                            logi("应答：云台重启成功指令，" + (if (switchWithTarget) "切板带目标(新底层)" else "旧底层"))
                            handler!!.removeCallbacks(rebootTimeoutTask)
                            sendFirmwareHeader()
                        } else {
                            logi("应答：云台重启成功指令。已处理，忽略")
                        }
                    }
                }
            } catch (e: Exception) {
                loge("解析异常: " + e.toString() + ", 数据：" + StringUtils.toHex(data))
            }
        }
    }

    /**
     * Checks against the pages of the board currently being sent.
     */
    private fun isPageValid(pageIndex: Int): Boolean {
        return pageIndex in 0 until firmwareData[currentMcuIndex].size
    }

    /**
     * For gimbal firmware whose first board is not selected, switches to the next board first;
     * otherwise sends page 0 of the current board.
     */
    private fun moveToNextMcu() {
        if (gimbalFirmware && !firmware.isNeedUpdate(0)) {
            currentMcuIndex++
            sendSwitchChipCommand()
        } else {
            sendPage(0)
        }
    }

    /**
     * Sends the same already-built packet four times at 0, 60, 120 and 180 ms; unlike writePacket
     * it does not check initialization.
     */
    private fun writePacketRepeatedly(cmdId: String, vararg data: Byte) {
        var delay = 0L
        for (i in 0..3) {
            handler!!.postDelayed({
                gimbal.writerHolder?.write(cmdId, device, *data)
            }, delay)
            delay += 60L
        }
    }

    /**
     * Board index 1 maps to 66, 2 to 67 and any other to 1. State 8 and the timeout are set even
     * for unlisted models, where no packet is sent.
     */
    private fun sendSwitchChipCommand() {
        state = 8
        handler!!.postDelayed(switchChipTimeoutTask, requestTimeoutMillis.toLong())
        if (isSupportedModel) {
            logd("发送切换芯片指令")
            val mcuCmd = if (currentMcuIndex == 1) 66 else if (currentMcuIndex == 2) 67 else 1
            if (switchWithTarget) {
                writePacket("55 AA 00 0A", mcuCmd.toByte())
            } else {
                writePacket("55 AA 00 07", mcuCmd.toByte())
            }
        }
    }

    /**
     * Clears the repeat count, then either finishes the board (next board, SHA check, or wait for
     * the result) or advances to the next page.
     */
    private fun onPageWritten(pageIndex: Int) {
        sentCount = 0
        if (pageIndex == firmwareData[currentMcuIndex].size - 1) {
            if (currentMcuIndex < firmwareData.size - 1) {
                currentMcuIndex++
                sendSwitchChipCommand()
            } else if (needSha256Verify == true) {
                // Hashes every page of each board marked for update, in board order; a selected
                // board index beyond 2 is never included.
                val pageSha256List = ArrayList<ByteArray>()
                for ((i, b) in firmwareData.withIndex()) {
                    if (i == 0 && firmware.isNeedUpdate(0) || i == 1 && firmware.isNeedUpdate(1) || i == 2 && firmware.isNeedUpdate(2)) {
                        for (datum in b) {
                            val sha256 = GimbalCommandUtils.sha256(datum)
                            logd("1页sha256：" + StringUtils.toHex(sha256))
                            pageSha256List.add(sha256)
                        }
                    }
                }
                // Page hashes are grouped in tens, each group's concatenation is hashed, then the
                // concatenated group hashes are hashed. Example: 23 pages give groups of 10, 10
                // and 3, so 3 group hashes (96 bytes) feed the final digest.
                val sliceSha256List = ArrayList<ByteArray>()
                val maxSliceSize = 10
                val bytes = ArrayList<Byte>()
                for ((i, b) in pageSha256List.withIndex()) {
                    // A group is flushed just before the 11th, 21st, ... page hash is added.
                    if (i > 0 && i % maxSliceSize == 0) {
                        val sha256 = GimbalCommandUtils.sha256(bytes.toByteArray())
                        logd("10页sha256：" + StringUtils.toHex(sha256))
                        sliceSha256List.add(sha256)
                        bytes.clear()
                    }
                    bytes.addAll(b.asIterable())
                    // The last, possibly shorter, group is flushed after the final page hash.
                    if (i == pageSha256List.size - 1) {
                        val sha256 = GimbalCommandUtils.sha256(bytes.toByteArray())
                        logd("最后" + maxSliceSize + "页(可能不足)sha256：" + StringUtils.toHex(sha256))
                        sliceSha256List.add(sha256)
                    }
                }
                bytes.clear()
                for (b in sliceSha256List) {
                    bytes.addAll(b.asIterable())
                }
                finalSha256 = GimbalCommandUtils.sha256(bytes.toByteArray())
                logd("最终sha256：" + StringUtils.toHex(finalSha256!!))
                sendSha256()
            } else {
                handler!!.postDelayed(upgradeResultTimeoutTask, requestTimeoutMillis.toLong())
            }
        } else {
            currentPageIndex = pageIndex + 1
            sendPage(currentPageIndex)
        }
    }

    /**
     * Request id 80; the answer is handled in onResponse while in state 14.
     */
    private fun queryUpdateModes() {
        val request = GetRequest(80)
        val builder = communicator.generalRequestBuilder
        builder.addRequest(request)
        builder.buildAndExecGet()
    }

    /**
     * sentCount tracks repeats of the same page: the 15th send of a nonzero page fails the update,
     * while page 0 is skipped to page 1 instead.
     */
    private fun sendPage(index: Int) {
        if (index == currentPageIndex) {
            sentCount++
            if (sentCount >= 15) {
                if (index != 0) {
                    onFail("第" + currentMcuIndex + "个固件第" + currentPageIndex + "页无法通过校验")
                } else {
                    sendPage(index + 1)
                }
                return
            }
        } else {
            sentCount = 0
        }
        currentPageIndex = index
        pageBlocks.clear()
        val text = firmwareData[currentMcuIndex][currentPageIndex]
        // 1024 / 16 = 64 blocks; relies on every page being exactly 1024 bytes, which doStart's
        // padding ensures.
        for (i in 0 until 1024 step 16) {
            pageBlocks.add(text.copyOfRange(i, i + 16))
        }
        currentBlockIndex = 0
        lastSentBlock = 0
        logd("发送第" + currentMcuIndex + "个固件第" + currentPageIndex + "页")
        sendNextBlock()
    }

    private fun sendNextBlock() {
        // While disconnected nothing is sent; onDataChannelOpen in state 6 resumes with this
        // method.
        if (device.gimbalConnectionState != BluetoothProfile.STATE_CONNECTED) {
            return
        }
        if (state == 3) {
            onFail("升级已取消")
            return
        }
        // Sending the same index again counts as a retry; 30 in a row fail the update.
        if (lastSentBlock == currentBlockIndex) {
            if (++blockRetryCount >= 30) {
                onFail("第" + currentMcuIndex + "个固件第" + currentPageIndex + "页第" + currentBlockIndex + "块无法发送成功")
                return
            }
        } else {
            blockRetryCount = 0
        }
        if (currentBlockIndex >= pageBlocks.size) {
            onFail("没有固件数据了")
            return
        }
        state = 6
        // 20-byte block frame: two fixed lead bytes, the block index (0-63 fits one byte), 16 data
        // bytes, and a last byte equal to the sum of bytes 0-18 modulo 256, since bs[19] starts at
        // zero.
        val bs = ByteArray(20)
        bs[0] = -75
        bs[1] = 91
        bs[2] = currentBlockIndex.toByte()
        pageBlocks[currentBlockIndex].copyInto(bs, 3, 0, 16)
        repeat(19) {
            bs[19] = (bs[19] + bs[it]).toByte()
        }
        // The tag lets onDataWrite tell block writes from other writes.
        gimbal.writerHolder?.write(SEND_BLOCK_TAG, device, *bs)
        lastSentBlock = currentBlockIndex
        handler!!.postDelayed(blockAckTimeoutTask, 1000)
    }

    /**
     * Enters state 7 and sends the CRC of the whole 1024-byte page; the page index is appended
     * except for gimbal firmware on the listed models.
     */
    private fun sendPageChecksum() {
        logd("发送第" + currentMcuIndex + "个固件第" + currentPageIndex + "页校验")
        state = 7
        val checksum = calcCrc(firmwareData[currentMcuIndex][currentPageIndex])
        val checksumBytes = MathUtils.numberToBytes(false, checksum.toLong(), 2)
        if (isSupportedModel || !gimbalFirmware) {
            sendPageRequest(checksumBytes[0], checksumBytes[1], currentPageIndex.toByte())
        } else {
            sendPageRequest(checksumBytes[0], checksumBytes[1])
        }
    }

    /**
     * Used for non-gimbal firmware; the payload is board 0's page count, cut to one byte by
     * toByte, followed by 100.
     */
    private fun sendFirmwareSize() {
        logd("发送固件大小：" + firmwareData[0].size + "页")
        state = 5
        handler!!.postDelayed(firmwareSizeTimeoutTask, requestTimeoutMillis.toLong())
        val packet = buildPacket("55 AA 01 12", firmwareData[0].size.toByte(), 100.toByte())
        writePacketRepeatedly("55 AA 01 12", *packet)
        postToMain { callback?.onStart() }
    }

    /**
     * 18-byte packet: command in bytes 0-3, 10 in byte 4, bytes 5-7 zero, the 8 header bytes in
     * 8-15 and the CRC over bytes 2-15 in 16-17.
     */
    private fun sendFirmwareHeader() {
        logd("发送固件大小")
        state = 5
        val commandBytes = GimbalCommandUtils.hexToBytes("55 AA 00 22", 4)
        val data = ByteArray(18)
        commandBytes.copyInto(data)
        data[4] = 10
        firmwareHeader.copyInto(data, destinationOffset = 8)
        val checksum = calcCrc(data.copyOfRange(2, 16))
        val checksumBytes = MathUtils.numberToBytes(false, checksum.toLong(), 2)
        data[16] = checksumBytes[0]
        data[17] = checksumBytes[1]
        handler!!.postDelayed(firmwareSizeTimeoutTask, requestTimeoutMillis.toLong())
        writePacketRepeatedly("55 AA 00 22", *data)
    }

    /**
     * Splits the 32-byte digest into chunks of 12, 12 and 8 bytes with sequence numbers 0, 1 and
     * 2; a single timeout covers all three.
     */
    private fun sendSha256() {
        state = 16
        var startIndex = 0
        for (i in 0..2) {
            var dataSize = 12
            if (finalSha256!!.size - startIndex < 12) {
                dataSize = finalSha256!!.size - startIndex
            }
            val packet = ByteArray(1 + dataSize)
            packet[0] = i.toByte()
            finalSha256!!.copyInto(packet, destinationOffset = 1, startIndex, startIndex + dataSize)
            logd("发送SHA256，序号：" + i)
            writePacket("55 AA 04 01", *packet)
            startIndex += dataSize
        }
        handler!!.postDelayed(sha256TimeoutTask, requestTimeoutMillis.toLong())
    }

    /**
     * Without target mode a partial board selection is replaced by all boards before the start
     * command is sent four times.
     */
    private fun sendStartCommand() {
        if (!switchWithTarget && (!firmware.isNeedUpdate(0) || !firmware.isNeedUpdate(1) || !firmware.isNeedUpdate(2))) {
            logd("老底层切板不带目标，不适合升级任意板，改为升级所有板")
            firmware.setToUpdateAll()
        }
        logd("发送重启云台指令")
        state = 1
        handler!!.postDelayed(rebootTimeoutTask, requestTimeoutMillis.toLong())
        val packet = buildPacket("55 AA 01 02")
        writePacketRepeatedly("55 AA 01 02", *packet)
        postToMain { callback?.onStart() }
    }

    override fun getDefaultBlockSize() = 16

    /**
     * Reads the file into pages per board. A new board starts at page 0, gimbalHeadIndex and
     * gimbalHeadIndex + mcuHeadIndex; e.g. header counts 10, 5, 3 give boards at pages 0-9, 10-14
     * and 15 onward. ggbbHeadIndex is only logged.
     */
    override fun doStart() {
        if (isUpdating) {
            return
        }
        try {
            reset()
            val file = firmware.getFile(context)
            if (file == null || !file.exists()) {
                onFail("固件文件校验错误", "固件文件不存在")
                return
            }
            // Only idle-type states 0, 2 and 3 may start a run.
            if (state != 0 && state != 3 && state != 2) {
                return
            }
            var gimbalHeadIndex = 0
            var mcuHeadIndex = 0
            var ggbbHeadIndex = 0
            blockSize = 16
            gimbalFirmware = firmware.type == Firmware.Type.GIMBAL
            val fis = file.inputStream()
            if (gimbalFirmware) {
                // Reading the header consumes the first 8 bytes, so pages start after it; for
                // non-gimbal files both indices stay 0 and all pages form one board.
                fis.read(firmwareHeader)
                gimbalHeadIndex = GimbalCommandUtils.bytesToInt(false, firmwareHeader[2], firmwareHeader[3])
                mcuHeadIndex = GimbalCommandUtils.bytesToInt(false, firmwareHeader[4], firmwareHeader[5])
                ggbbHeadIndex = GimbalCommandUtils.bytesToInt(false, firmwareHeader[6], firmwareHeader[7])
            }
            var bytes = ByteArray(1024)
            var length = fis.read(bytes)
            var i = 0
            var pages: ArrayList<ByteArray>? = null
            while (length != -1) {
                if (i == 0 || i == gimbalHeadIndex || i == gimbalHeadIndex + mcuHeadIndex) {
                    pages = ArrayList()
                    firmwareData.add(pages)
                }
                // A short read is padded with 0xFF up to 1024 bytes so every page has the full
                // size.
                if (length < bytes.size) {
                    for (j in length until bytes.size) {
                        bytes[j] = 0xFF.toByte()
                    }
                }
                pages?.add(bytes)
                bytes = ByteArray(1024)
                length = fis.read(bytes)
                i++
            }
            fis.close()
            // When disconnected, reconnect is called and onDataChannelOpen later continues from
            // state 0.
            val connection = gimbal.connectionMap[device.id] as? GimbalConnection
            val disconnected = connection == null || device.gimbalConnectionState != BluetoothProfile.STATE_CONNECTED
            if (gimbalFirmware) {
                logd(
                    "需要升级的板：" + (if (firmware.isNeedUpdate(0)) "[A:" + gimbalHeadIndex + "页] " else "") +
                    (if (firmware.isNeedUpdate(1)) "[B:" + mcuHeadIndex + "页] " else "") +
                    (if (firmware.isNeedUpdate(2)) "[C:" + ggbbHeadIndex + "页]" else "")
                )
                if (disconnected) {
                    reconnect(connection)
                    return
                }
                val cache = gimbal.getRealCache(device)
                val modes = cache.updateModes
                // A cached UpdateModes skips the query; otherwise state 14 waits for onResponse.
                if (modes != null) {
                    switchWithTarget = modes.isSendingAndUpdatingSwitchMcuWithTargetSupported(4)
                    logd("查询到切板是否需要带目标及重发：" + (if (switchWithTarget) "需要" else "不需要"))
                    sendStartCommand()
                } else {
                    state = 14
                    postToMain { callback?.onStart() }
                    logd("查询切板是否需要带目标及重发")
                    queryUpdateModes()
                }
            } else {
                if (disconnected) {
                    reconnect(connection)
                } else {
                    sendFirmwareSize()
                }
            }
        } catch (e: Exception) {
            onFail("固件文件校验错误", e.message?:"")
        }
    }

    /**
     * Resumes after the data channel opens according to where the run stopped; any other state
     * while updating fails.
     */
    override fun onDataChannelOpen() {
        if (state == 0) {
            if (gimbalFirmware) {
                state = 14
                logd("查询切板是否需要带目标及重发")
                queryUpdateModes()
            } else {
                sendFirmwareSize()
            }
        } else if (state == 1) {
            sendStartCommand()
        } else if (state == 14) {
            logd("查询切板是否需要带目标及重发")
            queryUpdateModes()
        } else if (state == 5) {
            if (gimbalFirmware) {
                sendFirmwareHeader()
            } else {
                sendFirmwareSize()
            }
        } else if (state == 7 || state == 9) {
            sendPage(currentPageIndex)
        } else if (state == 6) {
            sendNextBlock()
        } else if (state == 8) {
            handler!!.removeCallbacks(switchChipTimeoutTask)
            sendSwitchChipCommand()
        } else if (isUpdating) {
            onFail("连接断开，并且在不支持继续的状态")
        }
    }

    override fun onDataReceive(data: ByteArray) {
        parser.parseBytes(data)
    }

    /**
     * Only block writes in state 6 matter: success advances the index and progress, sending the
     * page checksum after the last block; failure resends the same block after 200 ms.
     */
    override fun onDataWrite(success: Boolean, tag: String, data: ByteArray) {
        if (success) {
            if (SEND_BLOCK_TAG == tag && 6 == state) {
                handler!!.removeCallbacks(blockAckTimeoutTask)
                val msg = "第" + currentMcuIndex + "个固件第" + currentPageIndex + "页第" + (data[2].toInt() and 0xFF) + "块发送成功"
                gimbal.logger.log(Log.DEBUG, msg)
                currentBlockIndex++
                updateProgress(false)
                if (currentBlockIndex >= pageBlocks.size) {
                    sendPageChecksum()
                } else {
                    sendNextBlock()
                }
            }
        } else if (SEND_BLOCK_TAG == tag && 6 == state) {
            handler!!.removeCallbacks(blockAckTimeoutTask)
            val msg = "第" + currentMcuIndex + "个固件第" + currentPageIndex + "页第" + (data[2].toInt() and 0xFF) + "块发送失败"
            gimbal.logger.log(Log.DEBUG, msg)
            handler!!.postDelayed({ sendNextBlock() }, 200)
        }
    }

    /**
     * A failed query leaves switchWithTarget unchanged and still starts the update.
     */
    override fun onResponse(event: ResponseEvent) {
        if (state == 14 && event.requestId == 80) {
            if (event.result) {
                val modes = event.data as UpdateModes
                switchWithTarget = modes.isSendingAndUpdatingSwitchMcuWithTargetSupported(4)
                logd("查询到切板是否需要带目标及重发：" + (if (switchWithTarget) "需要" else "不需要"))
            } else {
                logw("查询切板是否需要带目标及重发失败，当作不需要")
            }
            sendStartCommand()
        }
    }

    /**
     * Clears cursors, retry counters and parsed pages so doStart re-reads the file;
     * switchWithTarget, needSha256Verify and targetMcu keep their values.
     */
    override fun reset() {
        super.reset()
        requestRetryCount = 0
        currentPageIndex = 0
        currentMcuIndex = 0
        lastSentBlock = 0
        currentBlockIndex = 0
        blockRetryCount = 0
        firmwareData.clear()
    }

    /**
     * Reports total blocks as sent and total.
     */
    override fun updateProgressToComplete() {
        updateProgress(true)
    }

    companion object {
        private const val SEND_BLOCK_TAG = "SEND_BLOCK"

        private const val BLOCK_SIZE = 16

        /**
         * CRC-CCITT with initial value 0xFFFF, used for packet checksums and page checks.
         */
        private fun calcCrc(bytes: ByteArray): Int {
            return MathUtils.calcCRC_CCITT_0xFFFF(bytes)
        }
    }
}
