/*
 * Supplies the splash screen. It asks the cloud for the launch-image record matching orientation
 * and language, keeps a local copy of the image in a splash folder under the app root, and returns
 * its path plus the record's remark text as a StringPair, or null when nothing usable exists.
 * Login, user figure lookup and developer email fetching are delegated to UserDataSource and
 * DevelopEmailFetcher. Request subscriptions collect in a CompositeDisposable that destory clears
 * alongside the data source.
 */
package com.telnevia.gimbalCamera.model

import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.data.remote.source.UserDataSource
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.SplashContract
import com.telnevia.gimbalCamera.model.entity.StringPair
import io.reactivex.disposables.CompositeDisposable
import okhttp3.Response
import java.io.File

class SplashModel : SplashContract.Model {
    private val userDataSource = DataSourceFactory().getDataSource(UserDataSource::class.java)
    private val cloudRequester = CloudRequester()
    private var disposables = CompositeDisposable()

    override fun getSplashAd(
        portrait: Boolean,
        zh: Boolean,
        callback: (StringPair?) -> Unit
    ) {
        val dir = MyApplication.getInstance().directoryManager.rootDir
        val f = File(dir, "splash")
        if (!f.exists()) {
            f.mkdirs()
        }
        val direction = if (portrait) "portrait" else "landscape"
        val language = if (zh) "zh" else "en"
        // One file per orientation and language, for example portrait_zh.jpg, so a cached image is
        // only reused for the same combination.
        val file = File(f, "${direction}_${language}.jpg")
        fetchSplashInfo(portrait, zh, file, callback)
    }

    private fun fetchSplashInfo(
        portrait: Boolean,
        chinese: Boolean,
        file: File,
        callback: (StringPair?) -> Unit
    ) {
        val map = HashMap<String, Any>()
        map["action"] = 1009
        map["p"] = "FEIYUONANDROID"
        map["t"] = "LAUNCHIMG"
        map["b"] = 0
        // Orientation and language are sent as s and l; for example, portrait Chinese gives 0x1
        // and CH.
        map["s"] = if (portrait) "0x1" else "1x0"
        map["l"] = if (chinese) "CH" else "EN"
        val converter = JsonResponseConverter(FileVerInfo::class.java)
        val disposable = cloudRequester.post(
            map,
            converter,
            SplashInfoCallback(file, callback)
        )
        // Kept so destory can dispose the request if it is still pending.
        disposables.add(disposable)
    }

    override fun login(mail: String, callback: OperateCallback?) {
        userDataSource.login(mail, callback)
    }

    override fun destory() {
        userDataSource.clear()
        disposables.clear()
    }

    override fun getDevelopEmailInfo() {
        DevelopEmailFetcher().fetch()
    }

    override fun getUserFigure(mail: String, callback: LoadCallback<String>?) {
        userDataSource.getUserFigure(mail, callback)
    }

    private class SplashInfoCallback(
        private val file: File,
        private val callback: (StringPair?) -> Unit
    ) : RequestCallback<FileVerInfo> {

        override fun onSuccess(response: Response, info: FileVerInfo?) {
            val results = info?.result
            if (results == null || results.isEmpty()) {
                callback.invoke(null)
                return
            }
            val result = results[0]
            // remark is copied into second only when it is a String; otherwise second keeps
            // StringPair's default.
            val pair = StringPair().apply {
                val obj = result.remark
                if (obj is String) {
                    second = obj
                }
            }
            // The local file's MD5 is compared with the server checksum; a match, such as an image
            // downloaded on an earlier launch, skips the download and returns the cached path at
            // once.
            if (result.checkSum != EncryptUtils.getFileMD5Code(file)) {
                file.delete()
                val info = DownloadInfo(result.localPath, file.absolutePath)
                EasyHttp.download(info, object : DownloadListener<DownloadInfo> {
                    override fun onProgress(info: DownloadInfo) {

                    }

                    override fun onStateChange(info: DownloadInfo, e: Throwable?) {
                        val state = info.state
                        // Completion and error both end the download, so the outcome is decided by
                        // re-checking the MD5: only a file matching the checksum is reported,
                        // anything else yields null.
                        if (state == TaskInfo.State.COMPLETED || state == TaskInfo.State.ERROR) {
                            if (result.checkSum == EncryptUtils.getFileMD5Code(file)) {
                                pair.first = file.absolutePath
                                callback.invoke(pair)
                            } else {
                                callback.invoke(null)
                            }
                        }
                    }
                })
            } else {
                pair.first = file.absolutePath
                callback.invoke(pair)
            }
        }

        /**
         * Request failures report null, just as an empty result list does.
         */
        override fun onError(t: Throwable) {
            callback.invoke(null)
        }
    }
}
