/*
 * Fetches the service-outlet list and keeps a local JSON copy in the help resource directory,
 * refreshed only when its MD5 differs from the server checksum. loadData asks the cloud for
 * version info. It then either parses the local copy or downloads a fresh one to a temp file in
 * the cache, verifies it and moves it over the local copy. parseJsonFile reads and parses on a
 * worker thread and posts the result to the main thread. Each handled outcome after showLoading
 * ends in hideLoading, and success also calls updateData.
 */
package com.telnevia.gimbalCamera.presenter

import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.FileUtils
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.NetworkUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener

import com.alibaba.fastjson.JSON
import com.telnevia.basic.debug.AppUtils
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.mvp.BasePresenter
import com.telnevia.basic.mvp.IModel
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.gimbalCamera.contract.ServiceOutletsContract
import com.telnevia.gimbalCamera.model.entity.HelpProductList

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import kotlin.concurrent.thread

import okhttp3.Response

class ServiceOutletsPresenter(view: ServiceOutletsContract.View)
    : BasePresenter<ServiceOutletsContract.View, IModel>(view, null), ServiceOutletsContract.Presenter, TagProvider{
    /**
     * 加载数据
     */
    override fun loadData(){
        // Without a network nothing happens: no loading indicator and no message to the view.
        if (NetworkUtils.isNetworkAvailable(MyApplication.instance)) {
            view?.showLoading()
            val request = CloudRequester()
            request.getFileVerInfo("FEIYUONANDROID", "SERVICECENTER", -1, false, object : RequestCallback<FileVerInfo> {
                override fun onSuccess(response: Response, verInfo: FileVerInfo?) {
                    val targetFile = File(MyApplication.instance.directoryManager.helpResDir, "service_outlets.json")
                    // Only the first entry of result is used; a null or empty result leaves the
                    // local copy untouched and just hides loading.
                    if (verInfo?.result != null && verInfo.result?.isNotEmpty() == true) {
                        val info = verInfo.result!![0]
                        // The local copy is reused when it exists and its MD5 equals the server
                        // checkSum, so no download is started.
                        if (targetFile.exists() && EncryptUtils.getFileMD5Code(targetFile) == info.checkSum) {
                            parseJsonFile(targetFile)
                        }else{
                            //下载到/cache目录
                            val tempFile = File(MyApplication.instance.cacheDir, "service_outlets.json.tmp")
                            val helpDownloadInfo = DownloadInfo(info.localPath, tempFile.absolutePath)
                            //开始下载
                            EasyHttp.download(helpDownloadInfo, object : DownloadListener<DownloadInfo> {
                                override fun onProgress(task: DownloadInfo) {
                                }

                                override fun onStateChange(task: DownloadInfo, e: Throwable?) {
                                    when (task.state) {
                                        TaskInfo.State.COMPLETED -> {
                                            //下载完成，校验md5
                                            if (EncryptUtils.getFileMD5Code(tempFile) == info.checkSum) {
                                                //下载完成，删除原文件，重命名临时文件为目标文件
                                                targetFile.delete()
                                                FileUtils.move(tempFile, targetFile, true)
                                                parseJsonFile(targetFile)
                                            }else{
                                                //校验码不同，删除临时文件
                                                tempFile.delete()
                                                view?.hideLoading()
                                            }
                                        }
                                        // Errors and cancellations only hide loading; no data
                                        // reaches the view.
                                        TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> {
                                            view?.hideLoading()
                                        }
                                        else -> {
                                        }
                                    }
                                }
                            })
                        }
                    } else {
                        view?.hideLoading()
                    }
                }

                // A failed version request hides loading and does not fall back to the local copy.
                override fun onError(e: Throwable) {
                    view?.hideLoading()
                }
            })
        }
    }

    /**
     * Runs on a new thread because reading and parsing the file block; every view call is posted
     * back through AndroidSchedulers.mainThread().
     */
    private fun parseJsonFile(helpFile: File){
        //解析JSON文件为实体对象
        thread {
            if (helpFile.exists()) {
                val fr = BufferedReader(FileReader(helpFile))
                val json = fr.readText()
                fr.close()

                //解析json
                try {
                    val productList = JSON.parseObject(json, HelpProductList::class.java)
                    // Simplified Chinese locales get items and all others get extraItems; a null
                    // list still hides loading but skips updateData.
                    val items = if (AppUtils.instance.isSimplifiedChineseLocale)
                        productList.items
                    else
                        productList.extraItems
                    //主线程加载页面数据
                    AndroidSchedulers.mainThread().scheduleDirect {
                        view?.hideLoading()
                        if (items != null) {
                            view?.updateData(items)
                        }
                    }
                } catch (e: Exception) {
                    // Parse exceptions are logged under logTag and the view only hides loading.
                    Logger.e(logTag(), e.message ?: "", e)

                    AndroidSchedulers.mainThread().scheduleDirect {
                        view?.hideLoading()
                    }
                }
            }else{
                Logger.e(logTag(), "文件不存在，无法解析")

                AndroidSchedulers.mainThread().scheduleDirect {
                    view?.hideLoading()
                }
            }
        }
    }

    override fun logTag(): String {
        return TagProvider.TagHelper.getSimpleTag(this)
    }
}
