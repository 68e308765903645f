/*
 * Decides which gimbal properties file gets loaded after a version query. On error it loads the
 * existing local file. On success it compares the first result's checksum with the local file's
 * MD5. On a mismatch it downloads to a random-named cache file and tries loading that, replacing
 * the local file only if the load succeeds. On a match it loads the local file directly.
 */
package com.telnevia.gimbal.model

import android.content.Context
import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.StringUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.lib.gimbal.ble.BleManager
import java.io.File
import okhttp3.Response

/**
 * 云台配置文件信息请求回调
 *
 * @see [CloudRequester.getFileVerInfo]
 */
internal class ConfigVersionCallback(
    /**
     * 配置文件
     */
    private val file: File, private val context: Context
) : RequestCallback<FileVerInfo> {
    override fun onError(t: Throwable) {
        if (file.exists()) {
            //云台加载配置文件
            BleManager.loadProperties(file.absolutePath)
        }
    }

    override fun onSuccess(response: Response, info: FileVerInfo?) {
        // A null info, a null result or an empty result list ends here with nothing loaded, not
        // even an existing local file.
        val result = info?.result
        if (result != null) {
            if (result.isNotEmpty()) {
                val cell = result[0]
                Logger.d("GimbalConfigDownloader", "服务器产品配置版本：" + cell.version)
                if (cell.checkSum != EncryptUtils.getFileMD5Code(file)) {
                    val tempFile = File(context.cacheDir, StringUtils.randomUuid())
                    EasyHttp.download(DownloadInfo(cell.localPath, tempFile.absolutePath), object : DownloadListener<DownloadInfo> {
                        override fun onProgress(info: DownloadInfo) {}
                        override fun onStateChange(info: DownloadInfo, throwable: Throwable?) {
                            // Only COMPLETED, CANCEL and ERROR are acted on, and every other state
                            // returns at once. The failure paths delete the temp file and then
                            // fall through to load the old local file, if it exists.
                            when (info.state) {
                                // The download is loaded before it replaces anything, so a
                                // download that fails to load leaves the local file untouched.
                                TaskInfo.State.COMPLETED -> if (BleManager.loadProperties(tempFile.absolutePath)) {
                                    file.delete()
                                    tempFile.renameTo(file)
                                    return
                                } else {
                                    tempFile.delete()
                                    if (!file.exists()) {
                                        return
                                    }
                                }
                                TaskInfo.State.CANCEL, TaskInfo.State.ERROR -> {
                                    tempFile.delete()
                                    if (!file.exists()) {
                                        return
                                    }
                                }
                                else -> return
                            }
                            //云台加载配置文件
                            BleManager.loadProperties(file.absolutePath)
                        }
                    })
                } else {
                    //云台加载配置文件
                    BleManager.loadProperties(file.absolutePath)
                }
            }
        }
    }
}
