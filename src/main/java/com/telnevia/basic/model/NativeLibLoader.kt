/*
 * Downloads a zipped native library, verifies it and installs it for the app's class loader.
 * loadRemote first clears the target, then downloads the archive with EasyHttp under a random name
 * in the cache directory. When the download completes, a new thread unzips it and expects exactly
 * one extracted file. That file's MD5 is compared before and after it is copied to targetFile, and
 * targetFile's directory is then registered through installSoLibraries. onResult is always posted
 * to the main-thread handler, while onProgress is forwarded on whatever thread the download
 * listener uses.
 */
package com.telnevia.basic.model

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import cn.wandersnail.commons.helper.ZipHelper
import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.NativeLibInstaller
import cn.wandersnail.commons.util.StringUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import java.io.File
import kotlin.concurrent.thread

/**
 * SO库远程加载安装类，各个模块额外依赖的SO库，可使用此类进行加载安装操作
 */
class NativeLibLoader {
    /**
     * onProgress reports completed and total bytes of the download, and onResult reports the final
     * outcome of loadRemote.
     */
    interface Callback {
        fun onProgress(process: Long, max: Long)
        fun onResult(success: Boolean)
    }

    /**
     * Main-looper handler that delivers onResult on the UI thread, because the unzip work runs on
     * a plain thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 远程下载SO库并安装
     * @param url 库下载地址
     * @param targetFile SO库安装目标位置
     * @param soMd5 指定文件的md5，下载后用来比较文件是否相同
     */
    fun loadRemote(context: Context, url: String, targetFile: File, soMd5: String, callback: Callback? = null) {
        // The old library is removed up front, so a failed load never leaves it in place.
        // Otherwise the parent directories are created so the later copy has somewhere to go.
        if (targetFile.exists()) {
            targetFile.delete()
        } else {
            targetFile.parentFile.mkdirs()
        }
        // A random UUID name keeps concurrent loads from writing to the same zip file.
        val zipFile = File(context.cacheDir, "${StringUtils.randomUuid()}.zip")
        EasyHttp.download(
            DownloadInfo(
                url,
                zipFile.absolutePath
            ),
            object : DownloadListener<DownloadInfo> {
                override fun onProgress(info: DownloadInfo) {
                    // Values pass straight through; for example, 512000 of 1024000 bytes means
                    // half done.
                    callback?.onProgress(info.completionLength, info.contentLength)
                }

                override fun onStateChange(info: DownloadInfo, t: Throwable?) {
                    when (info.state) {
                        TaskInfo.State.COMPLETED -> {
                            // Unzipping and hashing are file I/O, so they run on a new thread
                            // rather than on the listener's thread.
                            thread {
                                val unzipDir = File(zipFile.parent, StringUtils.randomUuid())
                                unzipDir.mkdir()
                                val result = ZipHelper.unzip()
                                    .addZipFile(zipFile)
                                    .setTargetDir(unzipDir.absolutePath)
                                    .execute()
                                zipFile.delete()
                                if (result) {
                                    val files = unzipDir.listFiles()
                                    // The archive must hold exactly one top-level entry. An empty,
                                    // unreadable (null) or multi-file result counts as failure.
                                    if (files == null || files.size != 1) {
                                        Logger.e("NativeLibLoader", "${url}解压失败")
                                        FileUtils.deleteDir(unzipDir)
                                        handler.post { callback?.onResult(false) }
                                        return@thread
                                    }
                                    val soFile = files[0]
                                    // Checking the extracted file first keeps a wrong download
                                    // from ever reaching targetFile. The second check after the
                                    // copy catches a failed or incomplete copy.
                                    if (EncryptUtils.getFileMD5Code(soFile) == soMd5) {
                                        FileUtils.copy(soFile, targetFile)
                                        if (EncryptUtils.getFileMD5Code(targetFile) == soMd5) {
                                            // The directory is installed, not the file; for
                                            // example, targetFile libs/arm64/libx.so installs
                                            // libs/arm64.
                                            installSoLibraries(targetFile.parentFile)
                                            handler.post { callback?.onResult(true) }
                                        } else {
                                            Logger.e("NativeLibLoader", "$url，文件移动失败")
                                            handler.post { callback?.onResult(false) }
                                        }
                                        FileUtils.deleteDir(unzipDir)
                                    } else {
                                        Logger.e("NativeLibLoader", "$url，MD5不匹配，下载的：${EncryptUtils.getFileMD5Code(soFile)}，目标的：$soMd5")
                                        FileUtils.deleteDir(unzipDir)
                                        handler.post { callback?.onResult(false) }
                                    }
                                } else {
                                    Logger.e("NativeLibLoader", "${url}解压失败")
                                    FileUtils.deleteDir(unzipDir)
                                    handler.post { callback?.onResult(false) }
                                }
                            }
                        }
                        // On a failed download the partial zip is removed and false is reported.
                        // Other states fall to the empty branch and are ignored.
                        TaskInfo.State.ERROR -> {
                            Logger.e("NativeLibLoader", "${url}下载失败", t)
                            zipFile.delete()
                            handler.post { callback?.onResult(false) }
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * 安装SO库，只能安装已经存在的SO库
     */
    fun installSoLibraries(soDir: File) {
        // Passes this class's loader and soDir to NativeLibInstaller. The !! throws if the class
        // loader is null.
        NativeLibInstaller.installLibrary(NativeLibLoader::class.java.classLoader!!, soDir)
    }

    /**
     * 判断设备是否支持arm64
     */
    fun isArm64Supported(): Boolean {
        // Only the 64-bit ABI list is checked, so a device listing arm64-v8a there returns true. A
        // 32-bit-only device has an empty list and returns false.
        return Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a")
    }
}
