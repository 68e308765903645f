/*
 * Describes a product release with a build time string and its list of model entries. Each model
 * may carry help links and per-platform config. Help links are chosen by the cn flag, and releases
 * sort newest first by comparing build strings.
 */
package com.telnevia.data.remote.entity

/**
 * 产品信息
 */
class ProductInfo : Comparable<ProductInfo> {
    /**
     * 创建时间yyyy-MM-dd HH:mm:ss
     */
    var build: String? = null

    /**
     * 具体型号的信息
     */
    val products = ArrayList<Product>()

    override fun compareTo(other: ProductInfo): Int {
        // Reversed string compare gives descending order, which matches time order because the
        // yyyy-MM-dd HH:mm:ss text sorts the same way. If other.build is null, the result is -1,
        // so this sorts first. If only this build is null, it is treated as "", which places it
        // after any non-empty build.
        return other.build?.compareTo(build ?: "") ?: -1
    }

    class Product {
        var name: String? = null
        var imageUrl: String? = null
        var isCnAvailable = false
        var isEnAvailable = false
        var helpInfo: HelpInfo? = null
        var config: Config? = null
    }

    class Config {
        var android: String? = null
        var iOS: String? = null
    }

    class HelpInfo {
        /**
         * 如果国内版和国际版的FAQ、使用说明、快速入门API地址都不同，则分别用以下字段表示
         */
        var faqCn: String? = null
        var faqEn: String? = null
        var tutorialsCn: String? = null
        var tutorialsEn: String? = null
        var userManualCn: String? = null
        var userManualEn: String? = null

        /**
         * True picks the Cn link and false picks the En link; either may be null, and the two
         * getters below follow the same rule.
         */
        fun getFaqApi(cn: Boolean) = if (cn) faqCn else faqEn

        fun getTutorialsApi(cn: Boolean) = if (cn) tutorialsCn else tutorialsEn

        fun getUserManualApi(cn: Boolean) = if (cn) userManualCn else userManualEn

        /**
         * 显示顺序，从1开始，数字越小越靠前显示，-1隐藏
         */
        var order: String? = null

        /**
         * 课程底图
         */
        var courseImageUrl: String? = null
    }
}
