/*
 * Gimbal component contract exposed to other modules as an ARouter IProvider. It covers the module
 * lifecycle (init, property loading, destroy), connection and BLE queries, and accessors for the
 * service, fragment and feature controllers. Timelapse path and auto-move each pair a getter with
 * an is...Supported check.
 */
package com.telnevia.router.gimbal

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.alibaba.android.arouter.facade.template.IProvider

import java.io.File

/**
 * 云台组件
 */
interface IGimbalModule: IProvider {
    /**
     * 初始化模块
     */
    fun initGimbalModule()

    /**
     * 加载附加属性文件
     */
    fun loadProperties(context: Context)

    /**
     * 销毁模块
     */
    fun destroyGimbalModule()

    /**
     * 云台是否连接
     */
    fun isGimbalConnected(): Boolean

    /**
     * Returns the service the app uses for scanning, settings, observer registration, joystick
     * control and follow mode.
     */
    fun getGimbalService(): IGimbalService

    /**
     * 获取云台Fragment
     */
    fun getGimbalFragment(): Fragment


    /**
     * 获取支持的云台
     *
     * @return [[官方名称, 内部名称]]
     */
    fun getSupportedGimbals(): List<Array<String>>


    /**
     * 获取定时延时摄影路径轨迹服务
     */
    fun getTimelapsePhotographyPathService(): ITimelapsePhotographyPathService

    /**
     * 是否支持定时延时摄影路径轨迹功能
     */
    fun isTimelapsePhotographyPathSupported(): Boolean

    /**
     * 获取自动运镜控制器
     */
    fun getAutoMoveController(): IAutoMoveController

    /**
     * 是否支持自动运镜
     */
    fun isAutoMoveSupported(): Boolean

    /**
     * 获取单片段运镜录制控制器
     */
    fun getSingleTimeMoveController(): ISingleTimeMoveController

    /**
     * 导出固件升级的日志
     *
     * @param startTime 获取startTime以后的日志
     */
    fun exportFirmwareUpgradeLogs(startTime: Long, dir: String, callback: (File?) -> Unit)

    /**
     * 云台蓝牙是否激活
     */
    fun isBleActive(): Boolean

    /**
     * 启用云台按键监听
     */
    fun enableGimbalEventListener(activity: FragmentActivity)

    /**
     * Turns automatic reconnection of the gimbal on or off.
     */
    fun setAutoReconnectEnabled(enabled: Boolean)
}
