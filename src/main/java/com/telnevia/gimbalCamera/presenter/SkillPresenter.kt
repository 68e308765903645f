/*
 * Shows product configuration from a cache file supplied by ProductInfoHelper and refreshes that
 * file from the cloud when a network is available. loadProductInfos makes sure the cache directory
 * exists. It then either shows the cached file at once (no network) or requests version info
 * through ProductConfigCallback. A replacement is downloaded only when the cached file's MD5
 * differs from the server checkSum. Every callback outcome, and download completion, error or
 * cancel, ends in showProductInfo.
 */
package com.telnevia.gimbalCamera.presenter

import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.commons.util.StringUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener

import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.SkillContract
import com.telnevia.gimbalCamera.model.ProductInfoHelper

import java.io.File

import okhttp3.Response

/**
 * 灵感的类
 */

class SkillPresenter(view: SkillContract.View)
    : BasePresenter<SkillContract.View, IModel>(view, null), TagProvider, SkillContract.Presenter {
    private val cloudRequester = CloudRequester()
    private val productInfoStore = ProductInfoHelper()

    /**
     * Holds the presenter and the target cache file so the nested download listener can replace
     * that file and show it.
     */
    private inner class ProductConfigCallback(private val presenter: SkillPresenter,
                                              private val file: File) : RequestCallback<FileVerInfo> {
        override fun onSuccess(response: Response, verInfo: FileVerInfo?) {
            // With no version entry there is nothing to compare against, so the cached file is
            // shown as it is.
            if (verInfo?.result?.isNotEmpty() == true) {
                val result = verInfo.result!![0]
                //如果校验码不同，则重新下载
                if (EncryptUtils.getFileMD5Code(file) != result.checkSum) {
                    // A random UUID name in cacheDir keeps the download apart from the cache file
                    // until it completes.
                    val tempFile = File(MyApplication.instance.cacheDir, StringUtils.randomUuid())
                    EasyHttp.download(DownloadInfo(result.localPath, tempFile.absolutePath), ProductConfigDownloadListener(tempFile))
                }else{
                    //无需重新下载
                    showProductFile(presenter, file)
                }
            }else{
                showProductFile(presenter, file)
            }
        }

        // A failed version request falls back to whatever was cached before.
        override fun onError(e: Throwable) {
            //显示之前的数据
            showProductFile(presenter, file)
        }

        private inner class ProductConfigDownloadListener(private val tempFile: File) : DownloadListener<DownloadInfo> {
            override fun onProgress(task: DownloadInfo) {

            }

            override fun onStateChange(task: DownloadInfo, e: Throwable?) {
                when (task.state) {
                    TaskInfo.State.COMPLETED -> {
                        // On completion the old cache file is deleted and the download is moved
                        // into its place before being shown.
                        file.delete()
                        FileUtils.move(tempFile, file)
                        //下载完成，解析
                        showProductFile(presenter, file)
                    }
                    // On error or cancel the partial download is removed and the previous cache
                    // file, if any, is shown.
                    TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> {
                        tempFile.delete()
                        showProductFile(presenter, file)
                    }
                    else -> {
                    }
                }
            }

        }
    }

    /**
     * 根据本地配置文件显示数据
     */
    private fun showProductInfo(file: File){
        // A missing file gives load failed, and a file that ProductInfoHelper cannot parse (null)
        // gives no data available.
        if (file.exists()) {
            //有文件就解析
            val info = productInfoStore.parseProductInfo(file)
            if (info == null) {
                view?.showNoDataAvailable()
            } else {
                view?.showDataLoaded(info)
            }
        }else{
            //文件不存在，无法显示，显示加载失败
            view?.showLoadFailed()
        }
    }

    override fun loadProductInfos(){
        //1.先判断之前有拉取过
        val file = productInfoStore.getCacheFile()
        // Only the parent directory is created here; the file itself appears only after a download
        // completes.
        if (!file.exists()) {
            //确保目录存在
            file.parentFile.mkdirs()
        }
        //2.有网络连接，去拉最新数据
        if (NetworkUtils.isNetworkAvailable(MyApplication.instance)) {
            view?.showLoading()
            cloudRequester.getFileVerInfo("FEIYUON", "PRODUCTCONF", -1, false, ProductConfigCallback(this, file))
        }else{
            //显示之前的数据
            showProductInfo(file)
        }
    }

    companion object {

        /**
         * 解析产品配置文件
         * */
        private fun showProductFile(presenter: SkillPresenter, file : File) {
            presenter.showProductInfo(file)
        }
    }

    override fun logTag(): String {
        return TagProvider.TagHelper.getSimpleTag(this)
    }
}
