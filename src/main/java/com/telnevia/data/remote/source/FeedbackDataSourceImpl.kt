/*
 * Sends feedback and fetches earlier feedback for a mail address through the inherited cloud
 * requester. Each call posts a parameter map whose numeric "action" selects the operation. The
 * JSON response is converted and mapped onto the caller's optional callback. The request handle
 * returned by the requester is passed to addDisposable.
 */
package com.telnevia.data.remote.source

import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import com.telnevia.basic.debug.AppUtils
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.BaseResponse
import com.telnevia.data.remote.entity.Feedback
import okhttp3.Response
import java.util.HashMap
import java.util.Locale

class FeedbackDataSourceImpl : BaseRemoteDataSource(), FeedbackDataSource {

    override fun submitFeedback(
            mail: String,
            content: String,
            type: String?,
            fid: Int,
            tid: Int,
            callback: OperateCallback?
    ) {
        val parameters = HashMap<String, Any>()
        parameters["action"] = 4001
        parameters["mail"] = mail
        parameters["content"] = content
        // Upper-casing with an English locale keeps the value stable under any device locale, so
        // "bug" becomes "BUG". A null type is sent as "ALL".
        parameters["type"] = type?.toUpperCase(Locale.ENGLISH) ?: "ALL"
        parameters["fid"] = fid
        parameters["tid"] = tid
        // The server receives 0 when AppUtils reports a simplified Chinese locale and 1 otherwise.
        parameters["lang"] = if (AppUtils.instance.isSimplifiedChineseLocale) 0 else 1
        parameters["app"] = 0
        addDisposable(cloudRequester.post(parameters, JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onSuccess(response: Response, convertedBody: BaseResponse?) {
                        // Only code 200 counts as success. A null body or any other code calls
                        // onError with a null throwable, so callers must accept a null error.
                        if (convertedBody?.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(null)
                        }
                    }

                    override fun onError(t: Throwable) {
                        callback?.onError(t)
                    }
                }))
    }

    override fun getFeedback(mail: String, callback: LoadCallback<List<Feedback.Cell>>?) {
        val parameters = HashMap<String, Any>()
        parameters["action"] = 4002
        parameters["mail"] = mail
        addDisposable(cloudRequester.post(parameters, JsonResponseConverter(Feedback::class.java),
                object : RequestCallback<Feedback> {
                    override fun onSuccess(response: Response, convertedBody: Feedback?) {
                        val data = convertedBody?.result
                        // A null result and an empty list both end in onDataNotAvailable rather
                        // than onLoaded.
                        if (data != null && data.isNotEmpty()) {
                            callback?.onLoaded(data)
                        } else {
                            callback?.onDataNotAvailable()
                        }
                    }

                    // Request or conversion failures look the same to the caller as having no
                    // feedback, because the Throwable is not passed on.
                    override fun onError(t: Throwable) {
                        callback?.onDataNotAvailable()
                    }
                }))
    }
}
