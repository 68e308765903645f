/*
 * Stores firmware-update log lines and update results in two local data sources, and uploads a
 * finished log file to the cloud server. The save methods append a single record each. destory
 * wipes both stores. upload sends the file as multipart form data and reports completion through
 * the caller's callback.
 */
package com.telnevia.gimbal.model

import android.util.Log
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.commons.util.StringUtils
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.converter.JsonResponseConverter
import cn.wandersnail.http.upload.UploadInfo
import cn.wandersnail.http.upload.UploadListener
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.basic.model.entity.User
import com.telnevia.data.DataSourceFactory
import com.telnevia.data.local.entity.UpdateLog
import com.telnevia.data.local.entity.UpdateResult
import com.telnevia.data.local.source.UpdateLogDataSource
import com.telnevia.data.local.source.UpdateResultDataSource
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.BaseResponse
import com.telnevia.gimbal.contract.FirmwareUpdateContract
import okhttp3.Response
import java.io.File

/**
 * 固件更新记录数据模型
 */
class FirmwareUpdateLogModel : FirmwareUpdateContract.Model, TagProvider {
    private val logDataSource = DataSourceFactory().getDataSource(UpdateLogDataSource::class.java)
    private val resultDataSource = DataSourceFactory().getDataSource(UpdateResultDataSource::class.java)

    /**
     * Clears every saved log and result, both in one call.
     */
    override fun destory() {
        logDataSource.clear()
        resultDataSource.clear()
    }

    /**
     * Converts an android.util.Log priority into the stored level, e.g. Log.WARN becomes 3;
     * VERBOSE, ASSERT and unknown priorities are stored as 0. The leading 1, against the 0 in
     * saveOriginLog, separates the two kinds of entries, and the current time is stored beside
     * startTime.
     */
    override fun saveCustomLog(startTime: Long, priority: Int, log: String) {
        val p = when (priority) {
            Log.ERROR -> 4
            Log.WARN -> 3
            Log.INFO -> 5
            Log.DEBUG -> 6
            else -> 0
        }
        logDataSource.save(UpdateLog(1, startTime, System.currentTimeMillis(), p, log))
    }

    /**
     * The logType is stored unchanged, without the priority mapping.
     */
    override fun saveOriginLog(startTime: Long, logType: Int, log: String) {
        logDataSource.save(UpdateLog(0, startTime, System.currentTimeMillis(), logType, log))
    }

    override fun saveResult(result: UpdateResult) {
        resultDataSource.save(result)
    }

    override fun upload(logFile: File, callback: () -> Unit) {
        val uploadInfo = UploadInfo<BaseResponse>(CloudRequester.baseUrl + "?action=8001", mapOf("file" to logFile))
        uploadInfo.converter = JsonResponseConverter(BaseResponse::class.java)
        val user = User.loginedInUser
        // Without a logged-in user, a fresh random UUID is sent, so anonymous uploads share no
        // identifier between calls.
        val value = user?.uniqueId ?: StringUtils.randomUuid()
        uploadInfo.paramParts = mapOf("type" to "Android_GimbalApp", "value" to value)
        EasyHttp.enqueueUpload(uploadInfo, object : UploadListener<BaseResponse> {
            override fun onConvertError(throwable: Throwable) {
                super.onConvertError(throwable)
            }

            override fun onProgress(name: String, current: Long, total: Long) {
            }

            override fun onStateChange(state: TaskInfo.State, throwable: Throwable?) {
                // On any terminal state, including error and cancel, the callback runs first and
                // then the log file is deleted. A later retry therefore needs a newly written
                // file.
                if (state == TaskInfo.State.ERROR || state == TaskInfo.State.CANCEL || state == TaskInfo.State.COMPLETED) {
                    callback()
                    logFile.delete()
                }
            }

            // The server's reply is only logged; its code does not change what the callback is
            // told.
            override fun onResponseBodyParse(response: Response, parsedData: BaseResponse?) {
                Logger.d(logTag(), "BaseResponse: code=${parsedData?.code}, msg: ${parsedData?.message}")
            }
        })
    }

    override fun logTag(): String {
        return TagProvider.TagHelper.getSimpleTag(this)
    }
}
