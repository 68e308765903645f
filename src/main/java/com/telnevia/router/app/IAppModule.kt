package com.telnevia.router.app

import com.alibaba.android.arouter.facade.template.IProvider

import java.io.File

/**
 * App层接口
 */
interface IAppModule: IProvider {
    /**
     * 是否是指定的类型
     */
    fun isType(type: String): Boolean

    /**
     * 获取设置页的Activity类
     */
    fun getSettingsActivityClass(): Class<*>

    /**
     * 获取主界面的Activity的类名
     */
    fun getHomeActivityClassName(): String

    /**
     * 获取教程页的Activity的类名
     */
    fun getTutorialActivityClassName(): String

    /**
     * 获取云台型号图片，回调并返回图片文件
     */
    fun getGimbalProductImage(officialName: String, callback: (File) -> Unit)
}
