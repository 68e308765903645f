/*
 * Turns a cached product configuration JSON into ProductInfo, then finds and fetches a product's
 * image. parseProductInfo reads the file and stores the result in cachedInfo. loadProductImage
 * parses the cache file only when nothing is cached yet, matches a product by name, and returns
 * the image from the app cache directory or downloads it there first. Names pass through
 * toDisplayName on parsing, so product names held in memory are display names.
 */
package com.telnevia.gimbalCamera.model

import cn.wandersnail.commons.util.EncryptUtils
import cn.wandersnail.commons.util.Logger
import cn.wandersnail.http.EasyHttp
import cn.wandersnail.http.TaskInfo
import cn.wandersnail.http.download.DownloadInfo
import cn.wandersnail.http.download.DownloadListener
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.fastjson.JSON
import com.telnevia.data.remote.entity.ProductInfo
import com.telnevia.gimbalCamera.MyApplication
import com.telnevia.router.gimbal.IGimbalModule
import java.io.File
import java.io.FileReader

class ProductInfoHelper {
    /**
     * Looked up by route when the helper is built. It is null if the route gives no IGimbalModule,
     * and then only the two hard-coded names map.
     */
    private val gimbalModule = ARouter.getInstance().build("/gimbal/module").navigation() as? IGimbalModule

    /**
     * Checks two fixed names first. Otherwise it returns the second element of the first supported
     * entry whose first element, with spaces removed, matches case-insensitively, or an empty
     * string if none matches. For example, "mglite" gives "MG Lite".
     */
    private fun toDisplayName(officialName: String): String {
        return when {
            officialName.equals("MGLITE", true) -> "MG Lite"
            officialName.equals("MGV2", true) -> "MG V2"
            else -> {
                gimbalModule?.getSupportedGimbals()?.forEach { item ->
                    if (item[0].replace(" ", "").equals(officialName, true)) {
                        return item[1]
                    }
                }
                "" // 最后才返回空
            }
        }
    }

    private var cachedInfo: ProductInfo? = null

    /**
     * Expects a productconf object holding build and a products.product array. Any read or parse
     * failure, including a missing key, is logged and returns null, and cachedInfo is left as it
     * was.
     */
    fun parseProductInfo(file: File): ProductInfo? {
        try {
            val fr = FileReader(file)
            val json = fr.readText()
            fr.close()
            val jsonObject = JSON.parseObject(json)
            val productInfo = ProductInfo()
            productInfo.build = jsonObject.getJSONObject("productconf").getString("build")
            val products = jsonObject.getJSONObject("productconf").getJSONObject("products")
            val productArray = products.getJSONArray("product")
            for (i in 0 until productArray.size) {
                val item = productArray.getJSONObject(i)
                val product = ProductInfo.Product()
                val helpInfo = ProductInfo.HelpInfo()
                val productConfig = ProductInfo.Config()
                val officialName = item.getString("name")
                // 将底层名称映射为显示名称
                product.name = toDisplayName(officialName)
                // Only the exact string "1" counts as available; any other or missing value gives
                // false.
                product.isCnAvailable = item.getString("status_cn") == "1"
                product.isEnAvailable = item.getString("status_en") == "1"
                product.imageUrl = item.getString("image")
                val courseInfo = item.getJSONObject("courseinfo")
                helpInfo.order = courseInfo.getString("order")
                helpInfo.courseImageUrl = courseInfo.getString("courseimage")
                helpInfo.tutorialsCn=courseInfo.getString("courseurl_cn")
                helpInfo.tutorialsEn=courseInfo.getString("courseurl_en")
                helpInfo.userManualCn=courseInfo.getString("usermanual_cn")
                helpInfo.userManualEn=courseInfo.getString("usermanual_en")
                helpInfo.faqCn=courseInfo.getString("faq_cn")
                helpInfo.faqEn=courseInfo.getString("faq_en")
                productConfig.android = item.getJSONObject("configure").getString("android")
                product.config = productConfig
                product.helpInfo = helpInfo
                productInfo.products.add(product)
            }
            cachedInfo = productInfo
            return productInfo
        } catch (e: Exception) {
            Logger.d("ProductInfoHelper", "", e)
        }
        return null
    }

    fun getCacheFile(): File {
        return File(MyApplication.getInstance().cacheDir, "config/skill_products_info.json")
    }

    fun loadProductImage(officialName: String, callback: (File?) -> Unit) {
        // If the cache file is absent or fails to parse, cachedInfo stays null and the callback
        // gets null.
        if (cachedInfo == null) {
            val cacheFile = getCacheFile()
            if (cacheFile.exists()) {
                cachedInfo = parseProductInfo(cacheFile)
            }
        }

        val displayName = toDisplayName(officialName)
        // Stored names are display names, so the displayName test lets an official name such as
        // "MGV2" match "MG V2". Plain "MG" matches either MG variant, and the first match in file
        // order wins.
        val product = cachedInfo?.products?.find {
            (officialName == "MG" && (it.name.equals("MG Lite", true) || it.name.equals("MG V2", true)))
                    || officialName.equals(it.name, true)
                    || (displayName.isNotEmpty() && displayName.equals(it.name, true))
        }
        if (product?.imageUrl != null) {
            // The image is stored under the MD5 of its URL in the cache directory, so an existing
            // file is reused without downloading.
            val cacheDir = File(MyApplication.getInstance().cacheDir, EncryptUtils.getMD5Code(product.imageUrl))
            if (cacheDir.exists()) {
                callback(cacheDir)
            } else {
                EasyHttp.download(DownloadInfo(product.imageUrl, cacheDir.absolutePath),
                    ImageDownloadListener(callback, cacheDir))
            }
        } else {
            callback(null)
        }
    }

    private class ImageDownloadListener(private val callback: (File?) -> Unit, private val file: File) : DownloadListener<DownloadInfo> {
        override fun onProgress(info: DownloadInfo) {
        }

        /**
         * Delivers the file on completion and null on error or cancel; other states do nothing.
         */
        override fun onStateChange(info: DownloadInfo, e: Throwable?) {
            when (info.state) {
                TaskInfo.State.COMPLETED -> callback(file)
                TaskInfo.State.ERROR, TaskInfo.State.CANCEL -> callback(null)
                else -> {}
            }
        }
    }
}
