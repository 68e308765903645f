/*
 * Requests a product-configuration record from the cloud and, on success, decrypts the first
 * result's descEn field into JSON whose email and password values are stored on the application
 * instance. fetch only starts the request and all work happens in the nested callback. Failures at
 * any step are logged, not rethrown, and an empty result list is silently ignored, so callers get
 * no signal either way.
 */
package com.telnevia.gimbalCamera.model

import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.http.callback.RequestCallback
import com.alibaba.fastjson.JSON
import com.telnevia.data.remote.CloudRequester
import com.telnevia.data.remote.entity.FileVerInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.jni.privateinfo.PrivateInfoProvider
import okhttp3.Response

/**
 * 开发邮箱信息获取器
 *
 */
class DevelopEmailFetcher {

    fun fetch() {
        CloudRequester().getFileVerInfo(
            "FEIYUONANDROID", "PRODUCTCONF", 1,
            false, DevelopEmailCallback()
        )
    }

    private class DevelopEmailCallback : RequestCallback<FileVerInfo> {

        override fun onSuccess(response: Response, info: FileVerInfo?) {
            val results = info?.result
            if (results != null && results.isNotEmpty()) {
                val result = results[0]
                val pkgName = MyApplication.getInstance().packageName
                val decryptedInfo = PrivateInfoProvider.getEmailDecryptInfo(pkgName)
                try {
                    // Key and IV are both 16-character slices of the same native-provided string,
                    // starting at offsets 2 and 8, so they overlap; a string shorter than 24
                    // characters throws here and is caught below.
                    val key = decryptedInfo.substring(2, 18)
                    val iv = decryptedInfo.substring(8, 24)
                    val string = EncryptUtils.decrypt(key, result.descEn, iv)
                    val jsonObject = JSON.parseObject(string)
                    MyApplication.getInstance().setDevelopEmail(jsonObject.getString("email"))
                    MyApplication.getInstance().setDevelopPassword(jsonObject.getString("password"))
                } catch (e: Exception) {
                    Logger.e("DevelopEmailGetter", "开发邮箱信息获取出错", e)
                }
            }
        }

        override fun onError(t: Throwable) {
            Logger.e("DevelopEmailGetter", "开发邮箱信息获取出错", t)
        }
    }
}
