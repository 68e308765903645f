/*
 * Sends the user account requests to the remote server: figure lookup, mail and phone-code login
 * and register, verification-code request and figure upload. Each request is a map of form fields
 * keyed by a numeric "action". Most methods post through cloudRequester with a BaseResponse JSON
 * converter and turn the reply into LoadCallback or OperateCallback calls, where code 200 is
 * success and anything else becomes an OperationException. The upload instead goes through
 * EasyHttp, with its action in the URL query. Every returned disposable is handed to addDisposable
 * from the base class.
 */
package com.telnevia.data.remote.source

import cn.wandersnail.commons.util.Logger
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter
import cn.wandersnail.http.upload.UploadInfo
import cn.wandersnail.http.upload.UploadListener
import com.telnevia.basic.interfaces.TagProvider
import com.telnevia.data.callback.LoadCallback
import com.telnevia.data.callback.OperateCallback
import com.telnevia.data.exception.OperationException
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.BaseResponse
import okhttp3.Response
import java.io.File
import java.util.HashMap

/**
 * @Description 远端
 */
class UserDataSourceImpl : BaseRemoteDataSource(), UserDataSource, TagProvider {

    override fun getUserFigure(account: String, callback: LoadCallback<String>?) {
        // Unlike login and register, this map gets no app info from fillAppInfoParams. It holds
        // only the account under "mail" and action 1008.
        val data = mapOf(
            "mail" to account,
            "action" to 1008
        )
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        // The throwable is dropped, so the caller cannot tell a transport failure
                        // from an empty or refused reply.
                        callback?.onDataNotAvailable()
                    }

                    // The figure is the text the server puts in message with code 200. A missing
                    // body, another code or a null message gives the same onDataNotAvailable as a
                    // transport failure.
                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        val message = body?.message
                        if (body?.code == 200 && message != null) {
                            callback?.onLoaded(message)
                        } else {
                            callback?.onDataNotAvailable()
                        }
                    }

                }
            )
        // Each request's disposable goes to the base class the same way, so all requests started
        // here are held together there.
        addDisposable(disposable)
    }

    override fun logTag(): String {
        return TagProvider.TagHelper.getSimpleTag(this)
    }

    override fun login(account: String, callback: OperateCallback?) {
        // The map is filled with app info first and the explicit keys are written afterwards. Any
        // same-named key from fillAppInfoParams is therefore overwritten by these values.
        val data = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(data)
        // Mail login sends action 1001 with the address under "mail" and a fixed lang of 1.
        data["action"] = 1001
        data["mail"] = account
        data["lang"] = 1
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        // Transport errors reach the caller unchanged, while server refusals
                        // arrive below as OperationException.
                        callback?.onError(t)
                    }

                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        // A body of code 500 with message "busy" gives OperationException(500,
                        // "busy"). A null body gives code -1 and the fallback text.
                        if (body != null && body.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(
                                OperationException(
                                    body?.code ?: -1,
                                    body?.message ?: "请求失败"
                                )
                            )
                        }
                    }
                }
            )
        addDisposable(disposable)
    }

    /**
     * Phone login sends the number under "phone" and the code under "code", with action 1013.
     */
    override fun login(account: String, verificationCode: String, callback: OperateCallback?) {
        val data = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(data)
        data["action"] = 1013
        data["phone"] = account
        data["code"] = verificationCode
        data["lang"] = 1
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        callback?.onError(t)
                    }

                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        // Same mapping as mail login: only a non-null body with code 200 counts as
                        // success.
                        if (body != null && body.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(
                                OperationException(
                                    body?.code ?: -1,
                                    body?.message ?: "请求失败"
                                )
                            )
                        }
                    }
                }
            )
        addDisposable(disposable)
    }

    /**
     * Registering by mail builds exactly the same fields as the one-argument login: app info,
     * action 1001, "mail" and lang 1.
     */
    override fun register(account: String, callback: OperateCallback?) {
        val data = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(data)
        data["action"] = 1001
        data["mail"] = account
        data["lang"] = 1
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        callback?.onError(t)
                    }

                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        if (body != null && body.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(
                                OperationException(
                                    body?.code ?: -1,
                                    body?.message ?: "请求失败"
                                )
                            )
                        }
                    }
                }
            )
        addDisposable(disposable)
    }

    override fun register(account: String, verificationCode: String, callback: OperateCallback?) {
        val data = HashMap<String, Any>()
        cloudRequester.fillAppInfoParams(data)
        // Phone registration differs from phone login only in its action, 1012 instead of 1013.
        data["action"] = 1012
        data["phone"] = account
        data["code"] = verificationCode
        data["lang"] = 1
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        callback?.onError(t)
                    }

                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        if (body != null && body.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(
                                OperationException(
                                    body?.code ?: -1,
                                    body?.message ?: "请求失败"
                                )
                            )
                        }
                    }
                }
            )
        addDisposable(disposable)
    }

    override fun requestVerificationCode(phone: String, callback: OperateCallback?) {
        // Only the action and the phone number are sent here, with no app info and no lang.
        val data = HashMap<String, Any>()
        data["action"] = 1011
        data["phone"] = phone
        val disposable =
            cloudRequester.post(
                data,
                JsonResponseConverter(BaseResponse::class.java),
                object : RequestCallback<BaseResponse> {
                    override fun onError(t: Throwable) {
                        callback?.onError(t)
                    }

                    override fun onSuccess(response: Response, body: BaseResponse?) {
                        // On success the caller gets no code back. The code is expected to arrive
                        // by some other route and is then passed to the phone login or register.
                        if (body != null && body.code == 200) {
                            callback?.onSuccess()
                        } else {
                            callback?.onError(
                                OperationException(
                                    body?.code ?: -1,
                                    body?.message ?: "请求失败"
                                )
                            )
                        }
                    }
                }
            )
        addDisposable(disposable)
    }

    override fun uploadUserFigure(account: String, file: File, callback: OperateCallback?) {
        // The action travels in the query string rather than as a form field, because this request
        // is a multipart upload to the base URL.
        val url = CloudRequester.baseUrl + "?action=1007"
        val fileParams = mapOf("file" to file)
        // The file goes in the multipart part named "file" and the account as the text part
        // "mailaddress".
        val upload = UploadInfo<BaseResponse>(url, fileParams)
        upload.converter = JsonResponseConverter(BaseResponse::class.java)
        upload.paramParts = mapOf("mailaddress" to account)
        // The body-parse callback and the state callback share this variable. It is set when the
        // server refuses the upload and read when the upload reaches COMPLETED.
        var refusal: OperationException? = null

        val disposable = EasyHttp.enqueueUpload(
            upload,
            object : UploadListener<BaseResponse> {
                // Progress is ignored, so the caller hears only the final outcome.
                override fun onProgress(name: String, progress: Long, max: Long) {

                }

                // Runs before the terminal state change. As for the other requests, a body
                // without code 200 is a refusal, told at completion.
                override fun onResponseBodyParse(response: Response, body: BaseResponse?) {
                    Logger.d(logTag(), "BaseResponse: code=${body?.code}, msg: ${body?.message}")
                    if (body == null || body.code != 200) {
                        // The refusal is only recorded here and is reported once the upload
                        // completes, so the caller gets exactly one callback.
                        refusal = OperationException(body?.code ?: -1, body?.message ?: "请求失败")
                    }
                }

                override fun onStateChange(state: TaskInfo.State, t: Throwable?) {
                    // The branch reads upload.state rather than the state parameter.
                    when(upload.state) {
                        TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> {
                            // On CANCEL the throwable may be null, and it is passed to onError as
                            // it is.
                            callback?.onError(t)
                            Logger.d(logTag(), "uploadUserFigure error: $t")
                        }
                        // COMPLETED means success unless the body was a refusal.
                        TaskInfo.State.COMPLETED -> {
                            if (refusal == null) callback?.onSuccess() else callback?.onError(refusal)
                        }
                        else -> null
                    }

                }

            }
        )
        addDisposable(disposable)
    }

}
