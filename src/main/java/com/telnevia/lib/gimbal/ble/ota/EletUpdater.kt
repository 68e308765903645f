/*
 * Sends a firmware file to a BLE gimbal over a dedicated upgrade GATT service, as a state machine
 * driven by EasyBLE observer callbacks that are each re-posted onto the updater's handler. The
 * handshake enables notification on the command characteristic, reads the version characteristic,
 * sends the file size, then sends an apply command; each step waits for a zero status byte
 * notified on the command characteristic. After the apply acknowledgement the file is streamed in
 * 20-byte blocks, each sent only after the previous block write succeeds, and a CRC command whose
 * acknowledgement completes the update follows the last block. One shared timeout runnable guards
 * the writes, and failed requests are retried against a shared counter that every successful write
 * resets.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.content.Context
import cn.wandersnail.ble.Connection
import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.ble.RequestBuilderFactory
import cn.wandersnail.ble.callback.ReadCharacteristicCallback
import cn.wandersnail.commons.observer.Observe
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleDataWriter
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

/**
 * 通过BLE分块发送固件的升级器
 */
internal class EletUpdater(context: Context, device: GimbalDevice, firmware: Firmware) : BleBaseUpdater(context, device, firmware),
    EventObserver {
    private var firmwareFile: File? = null
    /**
     * Set either when doStart finds the device already connected or after service discovery; used
     * to resend the notification-enable request on failure.
     */
    private var connection: Connection? = null
    /**
     * Counts consecutive request failures of any kind; onCharacteristicWrite resets it to zero on
     * every successful write.
     */
    private var retryCount = 0
    /**
     * A single instance is posted by every send, so one removeCallbacks call cancels every pending
     * copy at once.
     */
    private val timeoutRunnable = Runnable { onFail("应答超时达到次数限制") }
    /**
     * Opened when the apply command is acknowledged and read sequentially by sendNextBlock, so
     * reads must stay in block order.
     */
    private var firmwareStream: RandomAccessFile? = null
    /**
     * Accumulates every block as it is read; its value is the argument of the final CRC command.
     */
    private var crc: CRC32? = null
    /**
     * Bytes read and sent so far; the write callback compares it with totalSize to choose between
     * the next block and the CRC command.
     */
    private var offset = 0
    /**
     * File length truncated to Int, taken when the version read succeeds.
     */
    private var totalSize = 0
    private var blockCount = 0
    private var blockIndex = 0

    override fun doStart() {
        // 注册事件观察者
        EasyBLE.getInstance().registerObserver(this)
        try {
            firmwareFile = firmware.getFile(context)
            // A missing file fails before any BLE traffic is started.
            if (firmwareFile == null || !firmwareFile!!.exists()) {
                onFail("固件文件校验错误", "固件文件不存在")
                return
            }
            // Skips the handshake if an update is already running, so a repeated start does not
            // reset state.
            if (!isUpdating) {
                reset()
                val easyBle = EasyBLE.getInstance()
                // 获取Connection
                val conn = easyBle.getConnection(bleDevice)
                if (conn != null && bleDevice.isConnected) {
                    connection = conn
                    // 设备已连接，就打开Notification通道
                    // 向Notification特征写描述符开启通知，结果通过回调返回
                    conn.execute(
                        RequestBuilderFactory().getSetNotificationBuilder(UUID_UPGRADE_SERVICE, UUID_UPGRADE_COMMAND, true).setTag(TAG_TOGGLE_NOTIFICATION).build()
                    )
                } else {
                    // 设备未连接，进行连接
                    BleManager.connect(bleDevice, true)
                }
            }
        } catch (e: Exception) {
            // Exceptions from resolving the file are reported as a file check error, with an empty
            // detail if there is no message.
            onFail("固件文件校验错误", e.message ?: "")
        }
    }

    override fun release() {
        // Unregistered before base cleanup so no further callbacks reach a released updater.
        EasyBLE.getInstance().unregisterObserver(this)
        super.release()
    }

    /**
     * 处理设备对指令的应答
     */
    override fun onCharacteristicChanged(
        device: Device,
        service: UUID,
        characteristic: UUID,
        value: ByteArray
    ) {
        // Notifications from other devices, or before initialization, are ignored.
        if (this.device != device || !isInitialized) {
            return
        }
        // Posting keeps all state changes on the handler thread, serialized with the other
        // callbacks.
        handler!!.post {
            if (service == UUID_UPGRADE_SERVICE && characteristic == UUID_UPGRADE_COMMAND) {
                try {
                    // The first byte is the status; an empty array throws and ends in the format
                    // error below.
                    val code = value[0]
                    // Any response on the command characteristic cancels the pending timeout, even
                    // a failure code.
                    handler!!.removeCallbacks(timeoutRunnable)
                    // Zero is an acknowledgement; any other code fails the update. Zero in a state
                    // not listed below is ignored.
                    if (code.toInt() == 0) {
                        when (state) {
                            5 -> {
                                logi("应答：收到文件大小")
                                // 收到文件大小应答，发送请求下载命令
                                state = STATE_DOWNLOAD_PENDING
                                // The apply command is delayed 200 ms after the size
                                // acknowledgement.
                                handler!!.postDelayed({
                                    logd("发送请求下载固件")
                                    sendCommand(CMD_APPLY, null)
                                }, 200)
                            }
                            STATE_DOWNLOAD_PENDING -> {
                                logi("应答：收到请求下载固件")
                                // 可以开始发送
                                state = 6
                                firmwareStream = RandomAccessFile(firmwareFile, "r")
                                crc = CRC32()
                                offset = 0
                                // Ceiling division: totalSize 45 gives 45/20 = 2 plus 1 for the
                                // remaining 5 bytes, so 3 blocks.
                                blockCount = totalSize / BLOCK_SIZE + if (totalSize % BLOCK_SIZE == 0) 0 else 1
                                sendNextBlock()
                            }
                            // State 16 is set when the CRC command is sent, so this
                            // acknowledgement means the device accepted the checksum.
                            16 -> {
                                logi("应答：CRC校验通过，升级成功")
                                // CRC校验成功，升级成功
                                onCompleted()
                            }
                        }
                    } else {
                        // 其他错误
                        onFail("错误码=${code.toInt()}")
                    }
                } catch (e: Exception) {
                    onFail("设备应答数据格式错误")
                }
            }
        }
    }

    /**
     * Arguments are encoded little-endian after the command byte; Int 0x00012345 becomes cmd,
     * 0x45, 0x23, 0x01, 0x00, a Short gives two bytes, and any other type, including null, sends
     * the command byte alone.
     */
    private fun sendCommand(cmd: Int, arg: Number?) {
        handler!!.postDelayed(timeoutRunnable, requestTimeoutMillis.toLong())
        when (arg) {
            is Short -> {
                writeCommand(byteArrayOf(cmd.toByte(), (arg.toShort().toInt() and 0xff).toByte(), (arg.toInt() shr 8 and 0xff).toByte()))
            }
            is Int -> {
                writeCommand(
                    byteArrayOf(
                        cmd.toByte(), (arg and 0xff).toByte(), (arg shr 8 and 0xff).toByte(),
                        (arg shr 16 and 0xff).toByte(), (arg shr 24 and 0xff).toByte()
                    )
                )
            }
            else -> {
                writeCommand(byteArrayOf(cmd.toByte()))
            }
        }
    }

    private fun writeBlock(block: ByteArray) {
        handler!!.postDelayed(timeoutRunnable, requestTimeoutMillis.toLong())
        (Gimbal.getInstance().writerHolder?.writer as? BleDataWriter)?.write(TAG_WRITE_BLOCK, device as BleDevice, UUID_UPGRADE_SERVICE, UUID_UPGRADE_DATA, *block)
    }

    private fun writeCommand(data: ByteArray) {
        handler!!.postDelayed(timeoutRunnable, requestTimeoutMillis.toLong())
        (Gimbal.getInstance().writerHolder?.writer as? BleDataWriter)?.write(TAG_WRITE_CMD, device as BleDevice, UUID_UPGRADE_SERVICE, UUID_UPGRADE_COMMAND, *data)
    }

    private fun retryAllowed(): Boolean {
        // Incremented before the check, so five failures are retried and the sixth fails the
        // update.
        retryCount++
        if (retryCount > 5) {
            onFail("应答超时达到次数限制")
            return false
        }
        return true
    }

    private fun requestVersion() {
        // State 1 means waiting for the version read; only in this state does onCharacteristicRead
        // continue the handshake.
        state = 1
        // Normal notification is switched off for the duration of the upgrade.
        BleManager.toggleNormalNotification(bleDevice, false)
        logd("读取版本信息")
        // A failed read arrives in onRequestFailed under TAG_READ_ABILITY and is treated as the
        // device not supporting upgrade.
        EasyBLE.getInstance().getConnection(bleDevice)?.execute(
            RequestBuilderFactory().getReadCharacteristicBuilder(UUID_UPGRADE_SERVICE, UUID_UPGRADE_VER_OR_ABILITY)
                .setTag(TAG_READ_ABILITY).build()
        )
        postToMain {
            callback?.onStart()
        }
    }

    private fun sendNextBlock() {
        try {
            val bufLen: Int
            // With totalSize 45, offsets 0 and 20 send 20 bytes as blocks 0 and 1; at offset 40
            // the remaining 5 are sent and blockIndex jumps to blockCount, 3, so the last block
            // reports full progress. Exactly 20 remaining bytes also take the final branch.
            if (totalSize - offset > BLOCK_SIZE) {
                bufLen = BLOCK_SIZE
                blockIndex = offset / BLOCK_SIZE
            } else {
                bufLen = totalSize - offset
                blockIndex = blockCount
            }
            logd("发送第${blockIndex}块固件数据")
            val block = ByteArray(bufLen)
            // Null stream or CRC throws here and is reported through the catch below.
            firmwareStream?.read(block) ?: throw NullPointerException()
            crc?.update(block, bufLen) ?: throw NullPointerException()
            // Offset advances before the write is confirmed; a resend on failure reuses the
            // payload instead of rereading.
            offset += bufLen
            writeBlock(block)
            onProgress {
                callback?.onProgress(blockIndex, blockCount)
            }
        } catch (e: Exception) {
            onFail(e.message.toString())
        }
    }

    override fun cancel() {
        // Closing errors are ignored because the update is already being cancelled.
        super.cancel()
        try {
            firmwareStream?.close()
        } catch (e: Exception) {

        }
    }

    override fun updateProgressToComplete() {
        postToMain {
            callback?.onProgress(blockCount, blockCount)
        }
    }

    @Observe
    override fun onRequestFailed(request: Request, failType: Int, value: Any?) {
        if (request.device != device || !isInitialized) {
            return
        }
        // Request failures are ignored in states 2 and 3, and while idle except for enabling notification.
        if ((state == STATE_IDLE && request.tag != TAG_TOGGLE_NOTIFICATION) || state == 2 || state == 3) {
            return
        }
        handler!!.post {
            when (request.tag) {
                TAG_TOGGLE_NOTIFICATION -> {
                    if (retryAllowed()) {
                        logw("notify开启失败，重试")
                        connection?.execute(
                            RequestBuilderFactory().getSetNotificationBuilder(UUID_UPGRADE_SERVICE, UUID_UPGRADE_COMMAND, true)
                                .setTag(TAG_TOGGLE_NOTIFICATION).build()
                        )
                    }
                }
                TAG_READ_ABILITY -> {
                    onFail("不支持升级")
                }
                TAG_WRITE_BLOCK -> {
                    if (retryAllowed()) {
                        logw("固件块发送失败，重发")
                        // Resends the payload the failed request carried, so offset and CRC are
                        // not advanced twice.
                        writeBlock(value as ByteArray)
                    }
                }
                TAG_WRITE_CMD -> {
                    if (retryAllowed()) {
                        logw("指令发送失败，重发")
                        writeCommand(value as ByteArray)
                    }
                }
            }
        }
    }

    @Observe
    override fun onCharacteristicRead(request: Request, value: ByteArray) {
        if (request.device != device || !isInitialized) {
            return
        }
        handler!!.post {
            // A read result outside state 1 is ignored, so the size is sent at most once per
            // handshake.
            if (TAG_READ_ABILITY == request.tag && state == 1) {
                logd("版本号：${String(value)}")
                // 发送文件大小
                state = 5
                totalSize = firmwareFile!!.length().toInt()
                // The size goes out 200 ms later as a five-byte CMD_REQUEST, and state 5 lets its
                // acknowledgement trigger the apply step.
                handler!!.postDelayed({
                    logd("发送文件大小")
                    sendCommand(CMD_REQUEST, totalSize)
                }, 200)
            }
        }
    }

    @Observe
    override fun onCharacteristicWrite(request: Request, value: ByteArray) {
        if (request.device != device || !isInitialized) {
            return
        }
        handler!!.post {
            // Writes in other states are ignored, including those during the version read.
            if (state != 5 && state != 6 && state != 16) {
                return@post
            }
            when (request.tag) {
                TAG_WRITE_CMD -> {
                    // 指令发送成功，重置重试次数
                    retryCount = 0
                }
                TAG_WRITE_BLOCK -> {
                    retryCount = 0
                    // Only block writes clear the timeout here; a command's timeout stays armed
                    // until its acknowledgement is notified.
                    handler!!.removeCallbacks(timeoutRunnable)
                    if (totalSize <= offset) {
                        // 所有固件数据发送成功，发送CRC校验
                        logd("发送CRC校验：${crc?.value ?: throw NullPointerException()}")
                        // State is set before sending so the acknowledgement is routed to
                        // completion.
                        state = 16
                        sendCommand(CMD_CRC, crc?.value ?: throw NullPointerException())
                    } else {
                        sendNextBlock()
                    }
                }
            }
        }
    }

    /**
     * Upgrade responses arrive through onCharacteristicChanged instead.
     */
    override fun onDataReceive(data: ByteArray) {
    }

    @Observe
    override fun onNotificationChanged(request: Request, enabled: Boolean) {
        if (request.device != device || !isInitialized) {
            return
        }
        handler!!.post {
            // Only notification enabled while idle matters; after the handshake starts, changes
            // are ignored.
            if (state == STATE_IDLE && enabled) {
                if (request.tag == TAG_TOGGLE_NOTIFICATION) {
                    logd("Notification已开启")
                    requestVersion()
                } else {
                    // Any other notification enabled while idle is switched back off so it does
                    // not interleave with upgrade traffic.
                    BleManager.toggleNormalNotification(bleDevice, false)
                }
            }
        }
    }

    @Observe
    override fun onConnectionStateChanged(device: Device) {
        super.onConnectionStateChanged(device)
        if (device != this.device || !isInitialized) {
            return
        }
        handler!!.post {
            // After service discovery while idle, the handshake starts the same way as the
            // connected branch of doStart.
            if (device.connectionState == ConnectionState.SERVICE_DISCOVERED) {
                if (state == STATE_IDLE) {
                    connection = EasyBLE.getInstance().getConnection(device)
                    connection
                        ?.execute(
                            RequestBuilderFactory().getSetNotificationBuilder(UUID_UPGRADE_SERVICE, UUID_UPGRADE_COMMAND, true)
                                .setTag(TAG_TOGGLE_NOTIFICATION).build()
                        )
                }
            } else if (device.connectionState == ConnectionState.DISCONNECTED) {
                // A disconnect fails the update only while streaming or waiting for the CRC
                // acknowledgement.
                if (state == 16 || state == 6) {
                    onFail("蓝牙断开")
                }
            }
        }
    }

    companion object {
        /**
         * States used by the handler: 0 idle, 1 version read, 5 size sent, 1500 apply pending, 6
         * streaming, 16 CRC sent.
         */
        private const val STATE_IDLE = 0
        private const val STATE_DOWNLOAD_PENDING = 1500
        /**
         * Command codes placed in the first byte of each command write.
         */
        private const val CMD_REQUEST = 1
        private const val CMD_APPLY = 2
        private const val CMD_CRC = 3
        val UUID_UPGRADE_SERVICE: UUID = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f")
        private val UUID_UPGRADE_COMMAND = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b")
        private val UUID_UPGRADE_DATA = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36")
        val UUID_UPGRADE_VER_OR_ABILITY: UUID = UUID.fromString("347f7608-2e2d-47eb-913b-75d4edc4de3b")
        private const val TAG_READ_ABILITY = "BleOtaElet_READ_BT_ABILITY"
        private const val TAG_WRITE_CMD = "BleOtaElet_WRITE_CMD"
        private const val TAG_WRITE_BLOCK = "BleOtaElet_WRITE_BLOCK"
        private const val TAG_TOGGLE_NOTIFICATION = "BleOtaElet_TOGGLE_NOTIFICATION"
        /**
         * Bytes per data write; the last block may be shorter.
         */
        private const val BLOCK_SIZE = 20

        /**
         * True only when the connection exposes the upgrade service with all three of its
         * characteristics; a null connection gives false.
         */
        fun isSupported(connection: Connection?): Boolean {
            if (connection != null) {
                val service = connection.getService(UUID_UPGRADE_SERVICE)
                if (service != null) {
                    if (service.getCharacteristic(UUID_UPGRADE_COMMAND) != null &&
                        service.getCharacteristic(UUID_UPGRADE_DATA) != null &&
                        service.getCharacteristic(UUID_UPGRADE_VER_OR_ABILITY) != null
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Issues the same read as requestVersion with the same tag, but delivers the result to the
         * given callback; a null connection sends nothing.
         */
        fun readVersionOrAbility(connection: Connection?, callback: ReadCharacteristicCallback) {
            connection
                ?.execute(
                    RequestBuilderFactory().getReadCharacteristicBuilder(UUID_UPGRADE_SERVICE, UUID_UPGRADE_VER_OR_ABILITY)
                        .setTag(TAG_READ_ABILITY).setCallback(callback).build()
                )
        }
    }
}
