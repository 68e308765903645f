/*
 * Builds and sends requests to a cloud API through EasyHttp. Callers either send GET requests
 * whose query string comes from a parameter map, or form POST requests. When no Server is given,
 * the base URL is chosen from a debug flag each time a request is built. Each request gets a fresh
 * Configuration with a call timeout of 5 and returns a Disposable for cancelling it.
 */
package com.telnevia.data.remote

import android.os.Build

import cn.wandersnail.http.Configuration
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.callback.RequestCallback
import cn.wandersnail.http.converter.JsonResponseConverter

import com.telnevia.basic.BaseApplication
import com.telnevia.basic.debug.DebugSettings
import com.telnevia.data.remote.entity.FileVerInfo

import io.reactivex.disposables.Disposable

import java.net.URLEncoder
import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Converter

class CloudRequester {

    /**
     * Explicit endpoints that callers can pass to override the flag-driven default.
     */
    enum class Server(val baseUrl: String) {
        PRODUCTION("https://app.cloud.example/CM/api"),
        TEST("http://203.0.113.10:8080/CM/api")
    }

    companion object {
        const val CODE_PROCESS_SUCCESS = 200
        const val CODE_PROCESS_ERROR = 1000
        const val CODE_PASSWORD_USERNAME_ERROR = 1001
        const val CODE_SESSION_EXPIRED = 1010
        const val CODE_PRIVILIGE_NOT_SATISFY = 1011
        const val CODE_ACCOUNT_NOT_EXIST = 1012
        const val CODE_ACCOUNT_ALREADY_EXIST = 1013
        const val CODE_ACCOUNT_AUTHCODE_INCORRECT = 1014
        const val CODE_REQUET_FORMAT_ERROR = 1101
        const val CODE_ICON_NOT_EXIST = 1102

        const val FILE_TYPE_LYB = "LYB"
        const val FILE_TYPE_AJB = "AJB"
        const val FILE_TYPE_AJBICON = "AJBICON"
        const val FILE_TYPE_APK = "APK"
        const val FILE_TYPE_GIMBAL = "GIMBAL"
        const val FILE_TYPE_GIMBAL_NEW = "GIMBALNEW"
        const val FILE_TYPE_KEYBOARD_CUSTOMIZED = "KEYBOARD_CUSTOMIZED"
        const val FILE_TYPE_KEYBOARD = "KEYBOARD"
        const val FILE_TYPE_PATCH = "PATCH"
        const val FILE_TYPE_USB_HUB = "USBHUB"
        /**
         * These st values are integers, unlike the string file types above, and are sent as the
         * optional "st" parameter.
         */
        const val FILE_TYPE_ST_SONY = 0
        const val FILE_TYPE_ST_CANON = 1
        const val FILE_TYPE_ST_PANASONIC = 2

        const val PARAMETER_ACTION = "action"
        const val PARAMETER_T = "t"
        const val PARAMETER_MODEL = "product"
        const val PARAMETER_OS = "os"
        const val PARAMETER_UUID = "uuid"
        const val PARAMETER_APP = "app"
        const val PARAMETER_LANG = "lang"
        const val PARAMETER_L = "l"
        const val PARAMETER_PHONE = "phone"
        const val PARAMETER_MAIL = "mail"

        /**
         * This is a getter, not a stored value, so toggling DebugSettings.isServerTestEnvironment
         * affects the next request built.
         */
        val baseUrl get() = (if (DebugSettings.isServerTestEnvironment) Server.TEST else Server.PRODUCTION).baseUrl
    }

    /**
     * Keys and values are URL-encoded as UTF-8 in the map's iteration order; for example {a=1,
     * b="x y"} gives "?a=1&b=x+y", and an empty map gives an empty string.
     */
    private fun generateGetParams(params: Map<String, Any>): String {
        val sb = StringBuilder()
        for (entry in params.entries) {
            sb.append(if (sb.isEmpty()) '?' else '&').append(URLEncoder.encode(entry.key, "UTF-8")).append("=").append(URLEncoder.encode(entry.value.toString(), "UTF-8"))
        }
        return sb.toString()
    }

    /**
     * Mutates the caller's map in place, overwriting any existing os, uuid and app entries.
     */
    fun fillAppInfoParams(params: HashMap<String, Any>) {
        params[PARAMETER_OS] = "Android ${Build.VERSION.RELEASE}|${Build.MODEL}"
        // The !! throws if deviceId is null, so the application must have set it before this is
        // called.
        params[PARAMETER_UUID] = BaseApplication.instance.deviceId!!
        params[PARAMETER_APP] = 0
    }

    /**
     * Uses the given URL as is; no base URL or parameters are added.
     */
    operator fun <T> get(url: String, converter: Converter<ResponseBody, T>, callback: RequestCallback<T>?): Disposable {
        val configuration = Configuration()
        configuration.callTimeout = 5
        return EasyHttp.enqueueGet(configuration, url, converter, callback)
    }

    /**
     * The parameters become the query string appended to the chosen base URL.
     */
    @JvmOverloads
    operator fun <T> get(params: Map<String, Any>, converter: Converter<ResponseBody, T>, callback: RequestCallback<T>?, server: Server? = null): Disposable {
        val configuration = Configuration()
        configuration.callTimeout = 5
        return EasyHttp.enqueueGet(configuration, "${server?.baseUrl ?: baseUrl}${generateGetParams(params)}", converter, callback)
    }

    /**
     * Sends action 3001 as a form POST, not a GET, through post.
     */
    @JvmOverloads
    fun getFileVerInfo(product: String, type: String, st: Int, list: Boolean, callback: RequestCallback<in FileVerInfo>?, server: Server? = null): Disposable {
        val params = HashMap<String, Any>()
        params["action"] = 3001
        params["p"] = product
        params["t"] = type
        // A negative st, such as -1, leaves the "st" key out entirely.
        if (st >= 0) {
            params["st"] = st
        }
        // The mapping is inverted: list = true sends l = 0, and false sends l = 1.
        params["l"] = if (list) 0 else 1
        return post(params, JsonResponseConverter(FileVerInfo::class.java), callback, server)
    }

    @JvmOverloads
    fun <T> post(params: Map<String, Any>, converter: Converter<ResponseBody, T>, callback: RequestCallback<in T>?, server: Server? = null): Disposable {
        val configuration = Configuration()
        configuration.callTimeout = 5
        // Unlike the GET variant, params travel in the form body, and the URL is just the base
        // URL.
        return EasyHttp.enqueuePostForm(configuration, server?.baseUrl ?: baseUrl, params, converter, callback)
    }
}
