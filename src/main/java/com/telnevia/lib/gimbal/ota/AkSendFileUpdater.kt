/*
 * Updates a device's firmware over the gimbal link: it reads and checks a firmware file, packs it
 * into numbered packets, and drives the device through a request-and-acknowledge exchange. doStart
 * reads a version 1.0 (0xFE) or 2.0 (0xF1) file, keeps only the sub-firmware pages that
 * firmware.isNeedUpdate selects, and computes a layered SHA-256 of the body. buildBlocks then
 * splits the data into packets. The flow moves through the states start request (1), block sending
 * (6) and all-complete (11), then waits for either a completion broadcast (4) or a SHA-256 query
 * (18, 19). Every step arms a handler Runnable that a matching reply or write callback must
 * cancel, or the step is retried or the update fails.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context
import cn.wandersnail.commons.util.MathUtils
import cn.wandersnail.commons.util.StringUtils
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.parse.GimbalPacket
import com.telnevia.lib.gimbal.parse.Splitter
import com.telnevia.lib.gimbal.parse.XModemFrameSplitter
import com.telnevia.lib.gimbal.request.RequestSender
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.util.FirmwareErrorMessages
import com.telnevia.lib.gimbal.util.GimbalCommandUtils
import java.io.RandomAccessFile

class AkSendFileUpdater(context: Context, device: GimbalDevice, firmware: Firmware) :
    BaseSendFileUpdater(context, device, firmware) {
    companion object {
        /**
         * The fifth call to checkBlockRetry fails the update, so a start request or all-complete
         * request is resent at most four times after timeouts.
         */
        private const val MAX_BLOCK_RETRIES = 5
    }

    /**
     * The start request is always sent to this address. Later packets use currentAddress, which
     * the device may change in its 0x10 reply.
     */
    private val defaultAddress = if (firmware.type == Firmware.Type.REMOTE) 8 else 4
    private var currentAddress = defaultAddress
    private var currentBlock = 0
    private var blockRetries = 0
    private var respRetries = 0
    /**
     * Added to the numerator of every progress report. reset sets it to 0, and no other shown code
     * changes it.
     */
    private var progressOffset = 0
    /**
     * Set only at the end of buildBlocks. sendBlock refuses any index at or past it.
     */
    private var blockCount = 0
    /**
     * Number of bytes before the firmware body: 8 for a version 1.0 gimbal file, 5 + 2 × count for
     * version 2.0, otherwise 0. buildBlocks strips this many bytes when the device asks for the
     * body only.
     */
    private var headerLength = 0
    /**
     * Set by buildBlocks to the number of bytes being sent. sendStartRequest turns it into a count
     * of 1024-byte packages.
     */
    private var totalSize = 0
    private val parser = XModemFrameSplitter(gimbal)
    /**
     * Cleared when the device's 0x10 reply carries limit 1. The following buildBlocks then drops
     * the header.
     */
    private var sendFullFile = true
    /**
     * Each entry is a complete 0x11 packet whose payload is a 2-byte block index followed by the
     * block's data.
     */
    private val blocks = ArrayList<ByteArray>()
    /**
     * Filled by computeBodyChecksum and returned to the device when it sends a 0x4e query.
     */
    private var sha256 = ByteArray(32)
    /**
     * Labels sub-firmwares in the version 2.0 log. Index 26 and above is logged as a number.
     */
    private val pageLabels = charArrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z')
    /**
     * Emptied once the device accepts the start request, so any later buildBlocks call returns
     * early and keeps the blocks already built.
     */
    private var firmwareData = byteArrayOf()
    private val requestBuilder = RequestSender()
    /**
     * Armed by sendStartRequest and cancelled by any 0x10 reply received in state 1.
     */
    private val startRespTimeout = Runnable {
        logAndRetry("开始应答超时") { sendStartRequest() }
    }
    /**
     * Armed by sendBlock and cancelled by the write callback for the current block's tag. If that
     * callback never comes, the same block is resent, which counts toward sendBlock's limit of 15.
     */
    private val blockRespTimeout = Runnable {
        loge("块发送结果回调超时")
        sendBlock(currentBlock)
    }
    /**
     * Armed after a successful block write and cancelled when a 0x11 acknowledgement arrives.
     */
    private val blockRespRetry = Runnable {
        loge("块应答超时，重发当前块")
        retransmitCount++
        try {
            logd("发送源数据：${StringUtils.toHex(blocks[currentBlock])}")
        } catch (_: Exception) {
        }
        sendBlock(currentBlock)
    }
    /**
     * sendAllComplete arms this with a delay of at least 5000 ms.
     */
    private val allCompleteRespTimeout = Runnable {
        logAndRetry("全部固件发送结束应答超时") { sendAllComplete() }
    }
    /**
     * Armed in state 4 for finishingTimeoutMillis. A missing 0x3a broadcast is a failure, not a
     * completion.
     */
    private val upgradeBroadcastTimeout = Runnable {
        onFail("升级完成广播应答超时")
    }
    /**
     * For non-gimbal types, the device has 2000 ms after all-complete to query the hash. If it
     * does not, the update is treated as a success.
     */
    private val sha256QueryTimeout = Runnable {
        logd("时间到，设备未查询SHA256")
        onCompleted()
    }
    /**
     * After the hash is sent, 3000 ms without a 0x4f error counts as a success.
     */
    private val sha256CheckTimeout = Runnable {
        logd("时间到，未收到SHA256检验错误")
        onCompleted()
    }
    override fun getDefaultBlockSize() = 128

    init {
        // The callback is set here, before any bytes can reach the parser through onDataReceive.
        parser.callback = SplitCallback()
        requestTimeoutMillis = 2000
    }

    /**
     * Reads one sub-firmware's page count from the two header bytes at fromIndex and toIndex; each
     * page is 1024 bytes. Selected pages are read from the file into data. For skipped pages, the
     * count in the header copy is zeroed so the device sees zero pages, and the file pointer jumps
     * past them. For example, a count of 3 reads or skips 3072 bytes.
     */
    private fun readPages(
        isGimbal: Boolean,
        fis: RandomAccessFile,
        data: ArrayList<Byte>,
        needUpgrade: Boolean,
        fromIndex: Int,
        toIndex: Int,
    ): Int {
        val pageCount = GimbalCommandUtils.bytesToInt(false, *byteArrayOf(data[fromIndex],
            data[toIndex]))
        if (needUpgrade) {
            val rawPageSize = pageCount * 1024
            // The buffer starts filled with 0xFF, so a short read leaves 0xFF padding at the end.
            val rawPage = ByteArray(rawPageSize) { 0xFF.toByte() }
            val size = fis.read(rawPage)
            // A short read from a non-gimbal file appends only the bytes actually read. A gimbal
            // file, or a read that returned nothing, appends the full padded buffer.
            data.addAll(if (size > 0 && size < rawPageSize && !isGimbal) rawPage.copyOfRange(0, size).asIterable() else rawPage.asIterable())
        } else {
            data[fromIndex] = 0x00
            data[toIndex] = 0x00
            fis.seek(fis.filePointer + pageCount * 1024)
        }
        return pageCount
    }

    private fun logAndRetry(text: String, send: () -> Unit) {
        loge(text)
        // If the retry budget is used up, checkBlockRetry has already called onFail and nothing is
        // resent.
        if (checkBlockRetry()) send()
    }

    /**
     * Builds a three-level hash. Each 1024-byte slice is hashed (the last slice may be shorter).
     * Then each group of 10 slice hashes is concatenated and hashed. Finally the group hashes are
     * concatenated and hashed into sha256. For example, 25 slices form groups of 10, 10 and 5, so
     * 3 group hashes (96 bytes) go into the final digest.
     */
    private fun computeBodyChecksum(data: ByteArray) {
        val packageSize = 1024
        val packages = ArrayList<ByteArray>()
        var pos = 0
        while (pos < data.size) {
            val end = pos + packageSize
            if (end > data.size) {
                packages.add(GimbalCommandUtils.sha256(data.copyOfRange(pos, data.size)))
            } else {
                packages.add(GimbalCommandUtils.sha256(data.copyOfRange(pos, end)))
            }
            pos += packageSize
        }
        val blockSize = 10
        // This local list shadows the blocks field, which is left untouched here.
        val blocks = ArrayList<ByteArray>()
        var bytes = ArrayList<Byte>()
        packages.forEachIndexed { index, bts ->
            if (index > 0 && index % blockSize == 0) {
                blocks.add(GimbalCommandUtils.sha256(bytes.toByteArray()))
                bytes.clear()
            }
            bytes.addAll(bts.asIterable())
            // The last slice closes whatever group is still open, even one with fewer than 10
            // hashes.
            if (index == packages.size - 1) {
                blocks.add(GimbalCommandUtils.sha256(bytes.toByteArray()))
            }
        }
        bytes.clear()
        blocks.forEach {
            bytes.addAll(it.asIterable())
        }
        sha256 = GimbalCommandUtils.sha256(bytes.toByteArray())
    }

    private fun checkFirmwareHeader(headOrientation: Int, type: Int): Boolean {
        when (headOrientation) {
            0xFE -> logd("固件信息头版本：1.0")
            0xF1 -> logd("固件信息头版本：2.0")
            else -> {
                // The unknown version byte is shown as two hex digits, so 0x0A prints as "0a".
                onFail("类型与固件不符, 固件信息头：" + headOrientation.toString(16).let { (if (it.length < 2) "0" else "") + it })
                return false
            }
        }
        // The file's type byte must equal the type of the firmware being installed.
        if (type == firmware.type.value) {
            logd("固件类型：${firmware.type.descriptionCn}")
        } else {
            onFail("类型与固件不符, 固件类型：$type")
            return false
        }
        return true
    }

    /**
     * Layout: type and version at offsets 0–1 (already read by doStart), CRC at 2–3, sub-firmware
     * count at 4, then a 2-byte page count for each sub-firmware, then the pages in the same
     * order. For example, count 3 gives an 11-byte header with page counts at 5–6, 7–8 and 9–10.
     * Returns null after onFail if the CRC does not match.
     */
    private fun readVersion2Firmware(fis: RandomAccessFile): ByteArray? {
        val data = ArrayList<Byte>()
        val crc = GimbalCommandUtils.bytesToInt(
            false,
            *byteArrayOf(
                fis.readByte(),
                fis.readByte()
            )
        ) and 0xffff
        val count = fis.read()
        // The whole header, including the two bytes already consumed, is copied into data, so data
        // indices match file offsets.
        fis.seek(0)
        val headerBuffer = ByteArray((count * 2) + 5)
        fis.read(headerBuffer)
        data.addAll(headerBuffer.asIterable())
        logd("固件数：${count}, CRC：${crc}")
        //计算CRC
        fis.seek(4)
        val firmwareBuffer = ByteArray((fis.length() - 4).toInt())
        fis.read(firmwareBuffer)
        val calcCrc = MathUtils.calcCRC_CCITT_XModem(firmwareBuffer)
        if (crc != calcCrc) {
            onFail("固件文件校验错误", "固件CRC检验失败！APP计算的CRC：${calcCrc}")
            return null
        }
        // The CRC check runs before readPages zeroes the page counts of skipped sub-firmwares, so
        // those edits only affect the data sent.
        headerLength = data.size
        fis.seek(headerLength.toLong())
        //记录及读取固件数据
        var logMsg = "需要升级的固件："
        for (i in 0 until count) {
            val frontIndex = i * 2
            val pageCount =
                readPages(false, fis, data, firmware.isNeedUpdate(i), 5 + frontIndex, 5 + frontIndex + 1)
            logMsg = "$logMsg[${if (i < pageLabels.size) pageLabels[i] else i}:${pageCount}页] "
        }
        logd(logMsg)
        fis.close()
        val fullFirmwareBuffer = data.toByteArray()
        // Only the body after the header is hashed, so the hash does not depend on the page table.
        computeBodyChecksum(fullFirmwareBuffer.copyOfRange(headerLength, fullFirmwareBuffer.size))

        return fullFirmwareBuffer
    }

    /**
     * For gimbal files, the 8 bytes after the two-byte head become the header, with board A, B and
     * C page counts at header indices 2–3, 4–5 and 6–7. For other types, the rest of the file is
     * sent with no header and padded with 0xFF to a multiple of 1024. Only that second path
     * computes the hash.
     */
    private fun readVersion1Firmware(fis: RandomAccessFile): ByteArray {
        val firmwareBuffer: ByteArray
        if (firmware.type == Firmware.Type.GIMBAL) {
            headerLength = 8
            val data = ArrayList<Byte>()
            val header = ByteArray(headerLength)
            fis.read(header)
            data.addAll(header.asIterable())
            val apage = readPages(true, fis, data, firmware.isNeedUpdate(0), 2, 3)
            val bpage = readPages(true, fis, data, firmware.isNeedUpdate(1), 4, 5)
            val cpage = readPages(true, fis, data, firmware.isNeedUpdate(2), 6, 7)
            logd(
                "需要升级的板：" +
                        (if (firmware.isNeedUpdate(0)) "[A:${apage}页] " else "") +
                        (if (firmware.isNeedUpdate(1)) "[B:${bpage}页] " else "") +
                        (if (firmware.isNeedUpdate(2)) "[C:${cpage}页]" else "")
            )

            firmwareBuffer = data.toByteArray()
        } else {
            // Rounds the body length up to whole 1024-byte packages. A 2051-byte file has a
            // 2049-byte body, so 3 packages and 3072 bytes, 1023 of them padding.
            val pkgCount = ((fis.length() - 2) / 1024 +
                    if ((fis.length() - 2) % 1024 == 0L) 0 else 1).toInt()
            val buffer = ByteArray(pkgCount * 1024)
            val readSize = fis.read(buffer)
            if (readSize < buffer.size) {
                for (i in readSize until buffer.size) {
                    buffer[i] = 0xFF.toByte()
                }
            }
            firmwareBuffer = buffer

            computeBodyChecksum(buffer)
        }
        fis.close()

        return firmwareBuffer
    }

    /**
     * Sends one block packet tagged with its index and waits for the write callback. onDataWrite
     * matches the tag to start the wait for the acknowledgement.
     */
    private fun sendBlock(index: Int) {
        if (device.gimbalConnectionState != 2) {
            logw("设备未连接，取消发送第${index}块")
            return
        }
        if (!isInitialized || index >= blockCount) {
            onFail("升级已取消或固件为空或没有固件数据可发了")
            return
        }
        //更新当前正在发送块的重发次数
        if (index == currentBlock) {
            sentCount++
            if (sentCount >= 15) {
                onFail("第${index}块连续重发次数超时限制")
                return
            }
        } else {
            sentCount = 0
        }
        // Cancelling first keeps only one write timeout pending, even when a resend replaces an
        // earlier send.
        handler!!.removeCallbacks(blockRespTimeout)
        state = 6
        currentBlock = index
        logv("发送第${index}块")
        // The tag built here must match the one onDataWrite checks. That is why currentBlock is
        // updated before the write.
        gimbal.writerHolder?.write(currentBlockTag(), device, *blocks[index].copyOf())
        handler!!.postDelayed(blockRespTimeout, requestTimeoutMillis.toLong())
    }

    private fun checkRespRetry(): Boolean {
        // Returns true on the first three calls. The fourth call fails the update.
        respRetries++
        if (respRetries >= 4) onFail("应答超时达到次数限制")
        return respRetries < 4
    }

    private fun checkBlockRetry(): Boolean {
        blockRetries++
        if (blockRetries >= MAX_BLOCK_RETRIES) onFail("应答超时达到次数限制")
        return blockRetries < MAX_BLOCK_RETRIES
    }

    /**
     * These types end by waiting for a 0x3a completion broadcast. All other types end with the
     * SHA-256 exchange.
     */
    private fun isGimbalFamily() =
        firmware.type == Firmware.Type.GIMBAL || firmware.type == Firmware.Type.USB_HUB
                || firmware.type == Firmware.Type.DUAL_CHIP_GIMBAL

    private fun currentBlockTag() = "SendBlock_${currentBlock}"
    inner class SplitCallback : Splitter.SplitterCallback<GimbalPacket> {
        override fun onSuccess(cmd: GimbalPacket) {
            //不是回复app的，忽略
            if (cmd.commandByte.toInt() != 0x03 && cmd.commandByte.toInt() and 0xff != 0xff) {
                logw("目标不是app，忽略：${StringUtils.toHex(cmd.rawFrame)}")
                return
            }
            try {
                // Dispatches on lengthField. Each branch below handles one reply type and returns
                // on its own.
                when (cmd.lengthField) {
                    //固件下载请求
                    0x10 -> {
                        val code = cmd.dataBytes[0].toInt()
                        var logMsg = "应答：固件下载请求"
                        // The limit and target address are applied before the state check, so a
                        // late 0x10 reply can still switch to body-only mode or change the
                        // address.
                        if (cmd.dataBytes.size >= 3) {
                            val limit = cmd.dataBytes[1].toInt() and 0xff
                            val targetAddress = cmd.dataBytes[2].toInt() and 0xff
                            val default = 0xFF
                            if (limit == 1) {
                                sendFullFile = false
                                if (targetAddress == default) {
                                    logMsg += "，实际固件部分 + 默认目标"
                                } else {
                                    currentAddress = targetAddress
                                    logMsg += "，实际固件部分 + 目标(${targetAddress})"
                                }
                            } else {
                                logMsg += "，完整文件 + 默认目标"
                            }
                        } else {
                            logMsg += "，完整文件 + 默认目标"
                        }
                        logi(logMsg)
                        //非固件下载请求中
                        if (1 != state) return
                        handler!!.removeCallbacks(startRespTimeout)
                        if (code == 0x00) {
                            blockRetries = 0
                            // Rebuilds the blocks so they use the header trimming and the address
                            // the device just chose. The blocks built in doStart used the full
                            // file and the default address.
                            buildBlocks()
                            firmwareData = byteArrayOf()
                            //开始发送
                            sendBlock(0)
                            return
                        } else {
                            if (checkRespRetry()) {
                                logw("应答：固件下载请求，错误码=$code")
                                sendStartRequest()
                                return
                            }
                        }
                    }
                    //固件内容返回结果
                    0x11 -> {
                        //移除应答超时
                        handler!!.removeCallbacks(blockRespRetry)
                        // The device's acknowledged index decides the next block. With 10 blocks,
                        // an acknowledgement for 4 sends block 5, and an acknowledgement for 9
                        // moves on to all-complete.
                        val index =
                            GimbalCommandUtils.bytesToInt(false, cmd.dataBytes[0], cmd.dataBytes[1])
                        logi("应答：成功接收第${index}块")
                        if (index < blocks.size - 1) {
                            sendBlock(index + 1)
                            return
                        }
                        sendAllComplete()
                        return
                    }
                    //全部固件发送结束
                    0x13 -> {
                        logi("应答：全部文件结束，code=${cmd.dataBytes[0].toInt()}")
                        //非全部固件发送结束中
                        if (11 != state) return
                        handler!!.removeCallbacks(allCompleteRespTimeout)
                        val code = cmd.dataBytes[0].toInt()
                        if (code == 0x00) {
                            if (isGimbalFamily()) {
                                logd("正在等待完成...")
                                state = 4
                                postToMain { callback?.onFinishing() }
                                handler!!.postDelayed(
                                    upgradeBroadcastTimeout, finishingTimeoutMillis.toLong()
                                )
                            } else {
                                logd("正在等待设备查询SHA256...")
                                // State 18 means waiting for the device's 0x4e query. The query
                                // handler moves it to 19.
                                state = 18
                                handler!!.postDelayed(sha256QueryTimeout, 2000)
                            }
                            return
                        } else if (code == 0x04) {
                            onFail("升级步骤错误")
                            return
                        } else if (code == 0x08) {
                            onFail("固件错误")
                            return
                        } else {
                            if (checkRespRetry()) {
                                //重新发送
                                sendAllComplete()
                                return
                            }
                        }
                    }
                    //升级完成广播
                    0x3a -> {
                        logi("应答：升级完成广播")
                        handler!!.removeCallbacks(upgradeBroadcastTimeout)
                        // In states 2 and 3 the broadcast only cancels the timeout and does not
                        // complete the update.
                        if (2 == state || 3 == state) return
                        onCompleted()
                        return
                    }
                    //查询SHA256
                    0x4e -> {
                        logi("设备查询SHA256")
                        logd("发送SHA256：${StringUtils.toHex(sha256)}")
                        handler!!.removeCallbacks(sha256QueryTimeout)
                        // The hash is sent for every query, but only the first query in state 18
                        // arms the check timeout.
                        requestBuilder.writeCommand4(device, currentAddress, 0x4e, *sha256)
                        if (state == 18) {
                            state = 19
                            handler!!.postDelayed(sha256CheckTimeout, 3000)
                        }
                        return
                    }
                    //SHA256校验错误(结束流程)
                    0x4f -> {
                        val code = cmd.dataBytes[0].toInt()
                        val subCode = cmd.dataBytes[1].toInt()
                        // Only code 0x01 fails the update. The message falls back to the raw
                        // sub-code when the table has no entry. Other codes are ignored, and
                        // sha256CheckTimeout still completes.
                        if (code == 0x01) {
                            val msg = FirmwareErrorMessages.INSTANCE.getErrorMessage(code, subCode)
                            onFail(msg.ifEmpty { "错误码=${cmd.dataBytes[1]}" })
                        }
                        return
                    }
                    else -> return
                }
                respRetries = 0
            } catch (e: Exception) {
                loge("解析异常: ${e.message}, 数据：${StringUtils.toHex(cmd.rawFrame)}")
            }
        }

        override fun onError(error: String) {
            loge(error)
        }
    }

    private fun sendAllComplete() {
        state = 11
        // With the default 2000 ms request timeout, this waits 5000 ms.
        val delayMillis = requestTimeoutMillis.toLong().let { if (it > 5000) it else 5000L }
        handler!!.postDelayed(allCompleteRespTimeout, delayMillis)
        // Its write tag does not match currentBlockTag, so onDataWrite ignores this write.
        val packet = requestBuilder.buildPacket(currentAddress, 0x01, 0x13, 0x0)
        gimbal.writerHolder?.write(
            GimbalCommandUtils.buildCommandKey(
                0x13,
                -1,
                1
            ), device, *packet.copyOf()
        )
    }

    private fun sendStartRequest() {
        logd("发送固件下载请求指令")
        state = 1
        handler!!.postDelayed(startRespTimeout, requestTimeoutMillis.toLong())
        // Rounds up to whole 1024-byte packages, so 5000 bytes become 5. The result is sent as 2
        // bytes after the firmware type value.
        val totalPackages =
            (totalSize / 1024 + if (totalSize % 1024 == 0) 0 else 1).toLong()
        val packages = MathUtils.numberToBytes(false, totalPackages, 2)
        val packet = requestBuilder.buildPacket(
            defaultAddress,
            0x01, 0x10, 0x0, *byteArrayOf(firmware.type.value.toByte(), packages[0], packages[1])
        )
        gimbal.writerHolder?.write(GimbalCommandUtils.buildCommandKey(0x10, -1, 1), device, *packet.copyOf())
    }

    /**
     * Each block takes up to blockSize bytes. For example, 300 bytes with a block size of 128 give
     * 3 blocks, and the last block carries 44 bytes.
     */
    private fun buildBlocks() {
        if (firmwareData.isEmpty()) return
        blocks.clear()
        // Only files with a header are trimmed. A non-gimbal version 1.0 file, which has
        // headerLength 0, is sent whole either way.
        if (!sendFullFile && headerLength > 0) {
            //截取实际固件部分
            firmwareData = firmwareData.copyOfRange(headerLength, firmwareData.size)
        }
        totalSize = firmwareData.size
        // This local value shadows the blockCount field until the field is assigned at the end.
        val blockCount =
            firmwareData.size / blockSize + if (firmwareData.size % blockSize == 0) 0 else 1
        for (i in 0 until blockCount) {
            //包索引
            val indexBytes = MathUtils.numberToBytes(false, i.toLong(), 2)
            //当前包最后一个数据的索引位置(固件尾部数据可能不足以凑成一个足够的blockSize大小，需要单独处理这种情况)
            var dataEndIndex = blockSize * i + blockSize
            if (dataEndIndex > firmwareData.size) {
                dataEndIndex = firmwareData.size
            }
            //截取出固件片段
            val segment = firmwareData.copyOfRange(blockSize * i, dataEndIndex)
            val bytes = indexBytes.copyOf(indexBytes.size + segment.size)
            System.arraycopy(segment, 0, bytes, indexBytes.size, segment.size)
            //构建数据包
            val packet = requestBuilder.buildPacket(currentAddress, 0x01, 0x11, 0x0, *bytes.copyOf())
            blocks.add(packet)
        }
        this.blockCount = blocks.size
    }

    private fun startUpgrade() {
        if (isUpdating) {
            logw("升级正在进行中…")
            return
        }
        if (device.gimbalConnectionState != 2) {
            logw("设备未连接，尝试连接")
            // After the reconnect, onDataChannelOpen sends the start request because the state is
            // still 0 or 1.
            reconnect(gimbal.connectionMap[device.id])
        } else {
            sendStartRequest()
        }
        postToMain { callback?.onStart() }
    }

    private fun updateProgress() {
        onProgress {
            // Called after each successful block write, so writing block 0 of N reports 1 of N.
            callback?.onProgress(currentBlock + 1 + progressOffset, blockCount)
        }
    }

    override fun doStart() {
        var fis: RandomAccessFile? = null
        try {
            // Clears the state left by any earlier run before the file is read.
            reset()
            val fw = firmware.getFile(context)
            if (fw == null || !fw.exists()) {
                onFail("固件文件校验错误", "固件文件不存在")
                return
            }
            // Rejects files too short to hold the two-byte head plus one full block.
            if (fw.length() < blockSize + 2) {
                onFail("固件文件校验错误", "固件==null或长度<块大小+固件标识")
                return
            }
            fis = RandomAccessFile(fw, "r")
            //固件信息头
            val head = ByteArray(2)
            fis.read(head)
            // Byte 1 holds the header version and byte 0 the firmware type.
            val headerOrientation = head[1].toInt() and 0xff
            //固件类型
            val type = head[0].toInt() and 0xff

            if (!checkFirmwareHeader(headerOrientation, type)) return
            firmwareData = when (headerOrientation) {
                // A null result means the CRC failed and onFail has already been called.
                0xF1 -> readVersion2Firmware(fis) ?: return
                0xFE -> readVersion1Firmware(fis)
                else -> throw Exception("未知的固件信息头")
            }
            // The first build uses the full file and the default address. It sets totalSize for
            // the start request.
            buildBlocks()
            startUpgrade()
        } catch (e: Exception) {
            onFail("固件文件校验错误", e.message ?: "")
        } finally {
            fis?.close()
        }
    }

    override fun onDataChannelOpen() {
        when (state) {
            // After a connection comes back, the update can resume only before any block is sent
            // or in the middle of sending blocks.
            0, 1 -> sendStartRequest()
            6 -> sendBlock(currentBlock)
            else -> {
                if (isUpdating) onFail("连接断开，并且在不支持继续的状态")
            }
        }
    }

    override fun onDataReceive(data: ByteArray) {
        parser.parseBytes(data)
    }

    /**
     * Only writes of the current block in state 6 count. Writes with other tags, such as the start
     * request and all-complete, are ignored here.
     */
    override fun onDataWrite(success: Boolean, tag: String, data: ByteArray) {
        if (success) {
            if (currentBlockTag() == tag && 6 == state) {
                handler!!.removeCallbacks(blockRespTimeout)
                logv("第${currentBlock}块发送成功")
                // A successful write only starts the wait for the device's 0x11 acknowledgement.
                // It does not count as the block being delivered.
                handler!!.postDelayed(blockRespRetry, requestTimeoutMillis.toLong())
                updateProgress()
            }
        } else {
            //重传
            if (currentBlockTag() == tag && 6 == state) {
                handler!!.removeCallbacks(blockRespTimeout)
                loge("第${currentBlock}块发送失败")
                // A failed write is resent after 200 ms, and each resend counts toward sendBlock's
                // limit of 15.
                handler!!.postDelayed({
                    retransmitCount++
                    sendBlock(currentBlock)
                }, 200)
            }
        }
    }

    override fun reset() {
        super.reset()
        currentBlock = 0
        blockRetries = 0
        progressOffset = 0
        // Each run starts by offering the full file until the device asks for less.
        sendFullFile = true
        headerLength = 0
    }

    override fun updateProgressToComplete() {
        postToMain { callback?.onProgress(blockCount, blockCount) }
    }
}
