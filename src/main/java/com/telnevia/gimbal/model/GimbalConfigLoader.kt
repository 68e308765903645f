/*
 * Prepares a fixed path for the gimbal properties file under the app's files directory. It then
 * starts the server version query, whose callback downloads and/or loads that file.
 */
package com.telnevia.gimbal.model

import android.content.Context
import com.telnevia.data.remote.CloudRequester
import java.io.File

/**
 * 云台配置加载器
 */
internal class GimbalConfigLoader {
    /**
     * 请求获取配置文件信息，并启动下载
     *
     * 通过该方法服务器将返回配置信息，若与本地配置文件校验值不一致则下载新配置。
     */
    fun fetchConfig(context: Context) {
        val file = File(context.filesDir, "config/gimbal-properties-ble.xml")
        // Creates the "config" directory first, so a later rename or write into it has a parent to
        // land in.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        CloudRequester().getFileVerInfo("FEIYUONANDROID", "PRODUCTCONF", 0, false,
                ConfigVersionCallback(file, context))
    }
}
