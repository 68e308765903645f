package com.telnevia.lib.gimbal.extensions.request

/**
 * 拓展请求器
 * @param GD 获取到的数据类型
 * @param SD 设置的数据类型
 */
interface ExtensionRequester<GD, SD> {
    /**
     * @param refresh 为false且已有缓存时直接回调缓存
     */
    fun get(refresh: Boolean, callback: OnGetCallback<GD>?)

    fun set(data: SD, callback: OnSetCallback?)
}
