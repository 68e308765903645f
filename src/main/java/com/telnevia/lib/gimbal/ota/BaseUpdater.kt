/*
 * Base for firmware updaters bound to one gimbal device. The first start() lazily builds a
 * background handler thread, a single-thread log executor and an event observer, then runs the
 * subclass's doStart() on that thread. Events from the library's internal observable are filtered
 * to this device and reposted to the handler, so subclass hooks such as onDataReceive and
 * onResponse run one at a time off the main thread. Callback notifications are posted to the main
 * thread through the gimbal's poster. The state field drives isUpdating(), and release() throws
 * until the update has completed or been cancelled.
 */
package com.telnevia.lib.gimbal.ota

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.Keep
import cn.wandersnail.commons.observer.Observe
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.event.InternalObserver
import com.telnevia.lib.gimbal.event.ResponseEvent
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Keep
abstract class BaseUpdater(context: Context, val device: GimbalDevice, val firmware: Firmware) : Updater {
    /**
     * Keeps only the application context, so a passed Activity is not retained by a long-running
     * update.
     */
    protected val context: Context = context.applicationContext
    protected val gimbal: Gimbal = Gimbal.instance
    /**
     * The requester is resolved once, at construction, for this device.
     */
    protected val communicator: RequesterProvider = gimbal.getRequesterProvider(device)
    protected var callback: Updater.Callback? = null
        private set

    /**
     * 是否打印调试信息
     */
    private var logEnabled = false
    private var handlerThread: HandlerThread? = null

    /**
     * 用于发送日志回调
     */
    private var executor: ExecutorService? = null
    private var lastProgressTime = 0L
    private var lastLogTime = 0L

    /**
     * 是否初始化
     */
    protected var isInitialized = false
        private set

    /**
     * 当前更新状态
     */
    protected var state = STATE_IDLE

    /**
     * 处理线程handler
     */
    protected var handler: Handler? = null

    private var packageSize: Int = 20

    override fun getPackageSize() = packageSize

    /**
     * The size is also pushed to the writer that currently exists; if the gimbal has no writer
     * holder or writer, the value is only stored here.
     */
    override fun setPackageSize(size: Int) {
        packageSize = size
        gimbal.writerHolder?.writer?.setPackageSize(size)
    }

    private var packageWriteDelayMillis: Int = 0

    override fun getPackageWriteDelayMillis() = packageWriteDelayMillis

    override fun setPackageWriteDelayMillis(millis: Int) {
        packageWriteDelayMillis = millis
        gimbal.writerHolder?.writer?.setPackageWriteDelayMillis(millis)
    }

    private var requestTimeoutMillis: Int = DEFAULT_REQUEST_TIMEOUT_MILLIS

    override fun getRequestTimeoutMillis() = requestTimeoutMillis

    override fun setRequestTimeoutMillis(millis: Int) {
        requestTimeoutMillis = millis
    }

    var finishingTimeoutMillis: Int = DEFAULT_FINISHING_TIMEOUT_MILLIS

    private val observer = object : InternalObserver {
        @Observe
        @CallSuper
        override fun onDataReceive(device: GimbalDevice, data: ByteArray) {
            // Events for other devices, or events arriving before initialize(), are ignored, so
            // the handler is only dereferenced after setup.
            if (this@BaseUpdater.device == device && isInitialized) {
                handler!!.post {
                    // Empty payloads are dropped, so subclasses never receive an empty array in
                    // onDataReceive.
                    if (data.isNotEmpty()) {
                        onDataReceive(data)
                    }
                }
            }
        }

        @Observe
        @CallSuper
        override fun onDataWrite(
            success: Boolean,
            tag: String,
            device: GimbalDevice,
            data: ByteArray
        ) {
            if (this@BaseUpdater.device == device && isInitialized) {
                handler!!.post { onDataWrite(success, tag, data) }
            }
        }

        @Observe
        @CallSuper
        override fun onDataChannelOpen(device: GimbalDevice) {
            if (this@BaseUpdater.device == device && isInitialized) {
                handler!!.post { onDataChannelOpen() }
            }
        }

        @Observe
        @CallSuper
        override fun onConnectionStateChange(device: GimbalDevice, state: Int) {
            if (this@BaseUpdater.device == device && isInitialized) {
                // The callback hears about the state change on the main thread, while the subclass
                // hook runs on the handler thread.
                postToMain {
                    callback?.onConnectionStateChange(state)
                }
                // 非已连接状态时清空待处理的任务
                if (state != 2) {
                    handler!!.removeCallbacksAndMessages(null)
                }
                handler!!.post {
                    onConnectionStateChange(state)
                }
            }
        }

        @Observe
        @CallSuper
        override fun onConnectFailed(device: GimbalDevice) {
            if (this@BaseUpdater.device == device && isInitialized) {
                // Unlike the other events, a connect failure calls onFail directly on the
                // observer's thread, not through the handler.
                this@BaseUpdater.onFail(FAIL_TYPE_CANNOT_CONNECT)
            }
        }

        @Observe
        @CallSuper
        override fun onResponse(event: ResponseEvent) {
            if (event.device == this@BaseUpdater.device && isInitialized) {
                handler!!.post {
                    this@BaseUpdater.onResponse(event)
                }
            }
        }
    }

    private fun initialize() {
        // Synchronized and guarded by isInitialized, so repeated start() calls reuse the same
        // thread, executor and observer registration.
        synchronized(this) {
            if (!isInitialized) {
                isInitialized = true
                executor = Executors.newSingleThreadExecutor()
                handlerThread = HandlerThread(javaClass.name).apply { start() }
                handler = Handler(handlerThread!!.looper)
                // Turns on auto-connect for this device's connection, if the gimbal has one mapped
                // under device.id.
                gimbal.connectionMap[device.id]?.setAutoConnectEnabled(true)
                gimbal.internalObservable.registerObserver(observer)
            }
        }
    }

    private fun log(level: Int, message: String?) {
        if (message != null) {
            gimbal.logger.log(level, message)
            if (logEnabled) {
                // Log callbacks go through one executor thread, so they arrive in order and
                // lastLogTime is only touched by that thread.
                executor?.execute {
                    // If this message falls in the same millisecond as the previous callback,
                    // waiting 1 ms makes the recorded time of each callback strictly increase.
                    if (System.currentTimeMillis() == lastLogTime) {
                        Thread.sleep(1)
                    }
                    lastLogTime = System.currentTimeMillis()
                    callback?.onLog(level, message)
                }
            }
        }
    }

    protected abstract fun doStart()
    protected abstract fun onDataReceive(data: ByteArray)
    protected abstract fun updateProgressToComplete()

    @CallSuper
    override fun cancel() {
        // cancel() does nothing unless updating. State becomes ABORTED before the queue is
        // cleared, so isUpdating() is false from then on.
        if (isUpdating()) {
            state = STATE_ABORTED
            handler!!.removeCallbacksAndMessages(null)
            logw("升级中止")
            postToMain {
                callback?.onCancel()
            }
        }
    }

    override fun enableLog() {
        logEnabled = true
    }

    override fun isUpdating(): Boolean {
        // Only IDLE, COMPLETED and ABORTED count as not updating. For example, state 14
        // (PREPARING) or 20 (WAITING_FOR_CONNECTION) returns true.
        return state != STATE_IDLE && state != STATE_COMPLETED && state != STATE_ABORTED
    }

    protected fun logd(message: String?) {
        log(Log.DEBUG, message)
    }

    protected fun loge(message: String?) {
        log(Log.ERROR, message)
    }

    protected fun logi(message: String?) {
        log(Log.INFO, message)
    }

    protected fun logv(message: String?) {
        log(Log.VERBOSE, message)
    }

    protected fun logw(message: String?) {
        log(Log.WARN, message)
    }

    /**
     * Progress is first pushed to completion, then the state is marked COMPLETED and pending
     * handler work is dropped. The device connection is closed before onSuccess is posted to the
     * main thread.
     */
    protected fun onCompleted() {
        logd("升级成功")
        updateProgressToComplete()
        state = STATE_COMPLETED
        handler!!.removeCallbacksAndMessages(null)
        var connection = gimbal.connectionMap[device.id]
        connection?.disconnect()
        gimbal.poster.post(ThreadMode.MAIN) {
            callback?.onSuccess()
        }
    }

    protected open fun onConnectionStateChange(state: Int) = Unit

    protected open fun onDataWrite(success: Boolean, tag: String, data: ByteArray) = Unit

    protected open fun onDataChannelOpen() = Unit

    protected open fun onResponse(event: ResponseEvent) = Unit

    protected fun onFail(error: String, vararg errors: String) {
        // Because cancel() runs first, a failure during an update reaches the callback as onCancel
        // followed by onFail.
        cancel()
        val builder = StringBuilder(error)
        // Extra reasons are joined with commas. For example, onFail("A", "B", "C") reports "A, B,
        // C".
        for (e in errors) {
            builder.append(", ")
            builder.append(e)
        }
        log(Log.ERROR, "升级失败：$builder")
        // The connection is closed even when no update was running, since the disconnect does not
        // depend on cancel() having acted.
        gimbal.connectionMap[device.id]?.disconnect()
        gimbal.poster.post(ThreadMode.MAIN) {
            callback?.onFail(builder.toString())
        }
    }

    protected fun onProgress(force: Boolean = false, call: () -> Unit) {
        // Throttles progress to at most one post per 100 ms unless force is set. With calls at t,
        // t+50 and t+120 ms, the middle one is dropped. Passing force guarantees a final value
        // gets through.
        if (force || System.currentTimeMillis() - lastProgressTime > 100) {
            lastProgressTime = System.currentTimeMillis()
            postToMain(call)
        }
    }

    protected fun postToMain(call: () -> Unit) {
        gimbal.poster.post(ThreadMode.MAIN, Runnable { call() })
    }

    @CallSuper
    override fun release() {
        // An update must finish or be cancelled before resources can be released.
        if (isUpdating()) {
            throw RuntimeException("Upgrading in progress, call cancel() to stop it.")
        }
        synchronized(this) {
            if (isInitialized) {
                isInitialized = false
                gimbal.internalObservable.unregisterObserver(observer)
                // Quitting the thread discards queued work, and the connection for this device is
                // destroyed, not just disconnected.
                handlerThread!!.quit()
                gimbal.connectionMap[device.id]?.destroy()
                executor!!.shutdown()
                executor = null
            }
        }
    }

    @CallSuper
    protected open fun reset() {
        // Clears pending steps and returns to IDLE, making start() accept a new run. It has no
        // effect before initialize().
        if (isInitialized) {
            handler!!.removeCallbacksAndMessages(null)
            state = STATE_IDLE
        }
    }

    override fun setCallback(callback: Updater.Callback) {
        this.callback = callback
    }

    /**
     * 开始升级
     */
    @CallSuper
    override fun start() {
        if (isUpdating()) {
            logw("正在升级...")
        } else {
            initialize()
            // doStart() always runs on the handler thread, the same thread as the event hooks, so
            // the two never run concurrently.
            handler!!.post { doStart() }
        }
    }

    companion object {
        const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 5000
        const val DEFAULT_FINISHING_TIMEOUT_MILLIS = 150000
        /**
         * Failure reasons are passed to onFail and become part of the text given to
         * Callback.onFail.
         */
        const val FAIL_TYPE_CANCELED = "升级已取消"
        const val FAIL_TYPE_CANNOT_CONNECT = "无法连接蓝牙"
        const val FAIL_TYPE_INCONSISTENT_TYPE_AND_FIRMWARE = "类型与固件不符"
        const val FAIL_TYPE_NO_MORE_DATA = "没有固件数据了"
        const val FAIL_TYPE_UNSUPPORTED_UPDATE = "不支持升级"
        const val FAIL_TYPE_SHA_VERIFY_ERROR = "SHA检验不过"
        const val FAIL_TYPE_INVALID_URL = "无效的URL"
        const val FAIL_TYPE_UPDATE_COMPLETE_RESP_TIMEOUT = "升级完成广播应答超时"
        const val FAIL_TYPE_FIRMWARE_FILE_VERIFY_ERROR = "固件文件校验错误"
        const val FAIL_TYPE_UNSUPPORTED_WIFI_UPDATE = "不支持wifi升级"
        const val FAIL_TYPE_UNABLE_TO_CONNECT_WIFI = "无法连接wifi"
        const val FAIL_TYPE_NO_RESPONSE_TIMES_LIMIT = "应答超时达到次数限制"
        /**
         * The base class only compares state against IDLE, COMPLETED and ABORTED. The other values
         * are just stored in state here.
         */
        const val STATE_IDLE = 0
        const val STATE_START = 1
        const val STATE_COMPLETED = 2
        const val STATE_ABORTED = 3
        const val STATE_FINISHING = 4
        const val STATE_SEND_META = 5
        const val STATE_SEND_BLOCK = 6
        const val STATE_PAGE_CHECKOUT = 7
        const val STATE_SWITCH_MCU = 8
        const val STATE_WAITING_SEND_DATA = 9
        const val STATE_SEND_ALL_COMPLETE = 11
        const val STATE_SEND_DOWNLOAD_URL = 12
        const val STATE_PROGRESS_OR_ERROR = 13
        const val STATE_PREPARING = 14
        const val STATE_VERIFY = 16
        const val STATE_WAITING_FOR_CONFIGURE_WIFI = 17
        const val STATE_WAITING_FOR_QUERY_SHA256 = 18
        const val STATE_WAITING_FOR_SHA256_VERIFY = 19
        const val STATE_WAITING_FOR_CONNECTION = 20
    }
}
