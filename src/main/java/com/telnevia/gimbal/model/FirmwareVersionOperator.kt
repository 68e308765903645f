/*
 * Asks a cloud service for firmware files of one product and type, picks the cells to offer, and
 * downloads one into the app's download directory, checking it against its MD5 checksum.
 * checkVersion starts a request and fills fileInfos, and download then fetches a chosen cell.
 * Download reuses an existing local file whose MD5 already matches. Every outcome goes through
 * postResult, which clears isRunning, disposes the pending request and delivers the callback on
 * the main thread. reset cancels all work and queued callbacks, and release also drops the
 * callback.
 */
package com.telnevia.gimbal.model

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import cn.wandersnail.http.download.DownloadWorker
import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import io.reactivex.disposables.Disposable
import okhttp3.Response
import java.io.File

class FirmwareVersionOperator(val type: String, var callback: UpdateCallback?) {
    private val handler = Handler(Looper.getMainLooper())
    private val cloudRequester = CloudRequester()
    /**
     * True from an accepted checkVersion until a result is posted or reset runs; late request
     * callbacks check it and are dropped once it is false.
     */
    var isRunning = false
        private set
    /**
     * Cells chosen by the last check; reset clears the list, and this same list is what
     * onCheckResult receives.
     */
    var fileInfos = ArrayList<FileVerInfo.Cell>()
        private set
    /**
     * Set by selectFile; both completion reports pass this file rather than the worker's save
     * path.
     */
    private var localFile: File? = null
    private var downloadWorker: DownloadWorker<DownloadInfo>? = null
    private var disposable: Disposable? = null
    /**
     * Stops a second download from starting while one runs; cleared on completion, error, cancel
     * or a checksum match.
     */
    private var downloading = false

    /**
     * Clears isRunning and disposes the request for every type, including progress ticks. The
     * posted block reads callback when it runs, so nothing is delivered once release has nulled
     * it.
     */
    private fun postResult(type: Int, checkFile: File?, progress: Int) {
        isRunning = false
        disposable?.dispose()
        handler.post {
            when (type) {
                TYPE_CHECK_RESULT -> callback?.onCheckResult(this@FirmwareVersionOperator, checkFile, fileInfos)
                TYPE_PROGRESS -> callback?.onDownloadProgress(this@FirmwareVersionOperator, progress)
                TYPE_REQUEST_ERROR, TYPE_DOWNLOAD_ERROR, TYPE_CHECKSUM_ERROR -> callback?.onFail(this@FirmwareVersionOperator, type)
                // localFile is set here because both completion posts come after selectFile.
                TYPE_DOWNLOAD_COMPLETE -> callback?.onDownloadComplete(this@FirmwareVersionOperator, localFile!!)
            }
        }
    }

    private fun selectFile(info: FileVerInfo.Cell) {
        // The name is productName, a dot, then type, so productName A with type bin gives A.bin.
        // Cells sharing both values map to the same file.
        localFile = File(BaseApplication.getInstance().directoryManager.getDownloadDir(), info.productName + "." + info.type)
    }

    private fun cancelDownload() {
        if (downloadWorker != null) {
            downloadWorker!!.cancel()
        }
        downloading = false
    }

    fun reset() {
        cancelDownload()
        disposable?.dispose()
        handler.removeCallbacksAndMessages(null)
        downloading = false
        isRunning = false
        fileInfos.clear()
    }

    fun download(fileInfo: FileVerInfo.Cell) {
        // Check-and-set under the lock, so two callers cannot both start. Cells lacking a type or
        // a localPath are ignored without any callback; localPath is the download source.
        synchronized(this) {
            if (downloading) {
                return
            }
            if (TextUtils.isEmpty(fileInfo.type) || TextUtils.isEmpty(fileInfo.localPath)) {
                return
            }
            downloading = true
        }
        selectFile(fileInfo)
        // An existing file whose MD5 matches the cell's checksum skips the download and reports
        // completion at 100.
        if (localFile!!.exists()) {
            val localFileMd5 = EncryptUtils.getFileMD5Code(localFile!!)
            if (fileInfo.checkSum.equals(localFileMd5)) {
                downloading = false
                postResult(TYPE_DOWNLOAD_COMPLETE, localFile, 100)
                return
            }
        }
        // Any existing file with a different MD5 is removed before the fresh download.
        localFile!!.delete()
        downloadWorker = EasyHttp.download(DownloadInfo(fileInfo.localPath, localFile!!.absolutePath), object : DownloadListener<DownloadInfo> {
            override fun onProgress(info: DownloadInfo) {
                // Integer percent: 512 of 2048 bytes gives 25.
                postResult(TYPE_PROGRESS, null, (info.completionLength * 100 / info.contentLength).toInt())
            }

            override fun onStateChange(info: DownloadInfo, error: Throwable?) {
                when (info.state) {
                    // Cancel only clears the flag; only ERROR reports onFail.
                    TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> {
                        downloading = false
                        if (info.state == TaskInfo.State.ERROR) {
                            postResult(TYPE_DOWNLOAD_ERROR, null, 0)
                        }
                    }
                    TaskInfo.State.COMPLETED -> {
                        downloading = false
                        // The saved file is checked against the cell checksum: a mismatch reports
                        // TYPE_CHECKSUM_ERROR and a missing file reports TYPE_DOWNLOAD_ERROR.
                        val file = File(info.savePath)
                        if (file.exists()) {
                            val localFileMd5 = EncryptUtils.getFileMD5Code(file)
                            if (fileInfo.checkSum.equals(localFileMd5)) {
                                postResult(TYPE_DOWNLOAD_COMPLETE, localFile, 100)
                            } else {
                                postResult(TYPE_CHECKSUM_ERROR, null, 0)
                            }
                        } else {
                            postResult(TYPE_DOWNLOAD_ERROR, null, 0)
                        }
                    }
                    else -> {
                    }
                }
            }

        })
    }

    /**
     * 检查固件版本
     * @param product 产品
     * @return true-请求已发出，请求失败会回调onFail()
     */
    fun checkVersion(product: String, microDisp: Int): Boolean {
        // Returns false without any callback while a check runs or when product or type is blank.
        // Otherwise reset drops the previous list and any download before the request is marked
        // running.
        synchronized(this) {
            if (isRunning) {
                return false
            }
            if (TextUtils.isEmpty(product) || TextUtils.isEmpty(type)) {
                return false
            }
            reset()
            isRunning = true
        }
        disposable = cloudRequester.getFileVerInfo(product, type, microDisp, DebugSettings.isInternalFunctionsEnabled(),
                object : RequestCallback<FileVerInfo?> {
                    override fun onSuccess(response: Response, info: FileVerInfo?) {
                        // Drops responses that arrive after reset or after a result was already
                        // posted.
                        if (isRunning) {
                            val list = info?.result?.toMutableList()
                            // A null info or null result is a request error, while an empty list
                            // still yields a check result with no cells and no file.
                            if (list == null) {
                                postResult(TYPE_REQUEST_ERROR, null, 0)
                            } else {
                                if (list.isNotEmpty()) {
                                    // After sorting by the cells' own ordering, a normal build
                                    // keeps only the first active cell. With internal functions
                                    // enabled every cell is kept, active or not.
                                    list.sort()
                                    var size = list.size
                                    for (i in 0 until size) {
                                        val cell = list[i]
                                        if (cell.isActive || DebugSettings.isInternalFunctionsEnabled()) {
                                            fileInfos.add(cell)
                                            if (!DebugSettings.isInternalFunctionsEnabled()) {
                                                break
                                            }
                                        }
                                    }
                                    size = fileInfos.size
                                    // Only a single chosen cell is matched against an existing
                                    // local file; with several, onCheckResult gets a null file.
                                    if (size == 1) {
                                        selectFile(fileInfos[0])
                                        if (localFile!!.exists()) {
                                            val localFileMd5 = EncryptUtils.getFileMD5Code(localFile!!)
                                            val md5 = fileInfos[0].checkSum
                                            if (md5.equals(localFileMd5)) {
                                                postResult(TYPE_CHECK_RESULT, localFile, 100)
                                                return
                                            }
                                        }
                                    }
                                }
                                postResult(TYPE_CHECK_RESULT, null, 0)
                            }
                        }
                    }

                    override fun onError(t: Throwable) {
                        if (isRunning) {
                            postResult(TYPE_REQUEST_ERROR, null, 0)
                        }
                    }
                })
        return true
    }

    /**
     * After release no further results are delivered, though setting callback again makes the
     * object usable.
     */
    fun release() {
        reset()
        callback = null
    }

    interface UpdateCallback {
        //本地文件已存在且校验通过时localFile为该文件，否则为null
        fun onCheckResult(checker: FirmwareVersionOperator, localFile: File?, infos: List<FileVerInfo.Cell>)
        fun onDownloadProgress(checker: FirmwareVersionOperator, progress: Int)
        fun onFail(checker: FirmwareVersionOperator, type: Int)
        fun onDownloadComplete(checker: FirmwareVersionOperator, file: File)
    }

    companion object {
        /**
         * The three error values are public because onFail hands them to callers; the other types
         * stay inside this class.
         */
        private const val TYPE_CHECK_RESULT = 0
        private const val TYPE_DOWNLOAD_COMPLETE = 1
        const val TYPE_REQUEST_ERROR = 3
        private const val TYPE_PROGRESS = 4
        const val TYPE_DOWNLOAD_ERROR = 5
        const val TYPE_CHECKSUM_ERROR = 6
    }

}
