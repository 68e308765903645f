/*
 * Exposes the gimbal feature as a routed module. Initialization sets up the shared Gimbal
 * singleton over BLE, and destroyGimbalModule tears that setup down again. The device queries look
 * up the latest BLE device from BleManager on every call, so their answers follow whichever device
 * was most recently tracked. Firmware updaters are kept in a list guarded by this module's own
 * lock, and changes to that list post an OTA state string on EventBus.
 */
package com.telnevia.gimbal

import android.bluetooth.le.ScanSettings
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.commons.util.SystemUtils

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.telnevia.basic.BaseApplication
import com.telnevia.gimbal.battery.UpdateLogExporter
import com.telnevia.gimbal.model.AppStatusPusher
import com.telnevia.gimbal.model.AutoMoveModel
import com.telnevia.gimbal.model.GimbalConfigLoader
import com.telnevia.gimbal.model.GimbalEventListener
import com.telnevia.gimbal.model.GimbalServiceImpl
import com.telnevia.gimbal.model.GimbalStateObserverable
import com.telnevia.gimbal.model.SingleTimeMoveModel
import com.telnevia.gimbal.model.TimelapsePhotographyModel
import com.telnevia.gimbal.model.entity.FirmwareVersions
import com.telnevia.gimbal.ui.fragment.GimbalMainFragment
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.ble.BleConfig
import com.telnevia.lib.gimbal.ble.BleDevice
import com.telnevia.lib.gimbal.ble.BleManager
import com.telnevia.lib.gimbal.ota.Updater
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.PushRequester
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.router.gimbal.IAutoMoveController
import com.telnevia.router.gimbal.IGimbalModule
import com.telnevia.router.gimbal.IGimbalService
import com.telnevia.router.gimbal.ISingleTimeMoveController
import com.telnevia.router.gimbal.ITimelapsePhotographyPathService

import org.greenrobot.eventbus.EventBus

import java.io.File

/**
 * 云台功能模块
 */
@Route(path = "/gimbal/module")
class GimbalModule : IGimbalModule {

    /**
     * 固件版本收集工具
     */
    val holder = FirmwareVersions()

    /**
     * 应用状态推送器
     */
    val appStatusPusher = AppStatusPusher.getInstance(this)

    /**
     * 固件升级器列表
     */
    private val updaters: ArrayList<Updater> = arrayListOf()

    /**
     * getInstance resolves the "/gimbal/module" route through ARouter on every call. The instance
     * property delegates to it, and JvmName lets Java callers use instance().
     */
    companion object {

        /**
         * 获取云台功能模块
         *
         * @return 云台功能模块实例
         */
        fun getInstance(): GimbalModule = ARouter.getInstance().build("/gimbal/module").navigation() as GimbalModule

        /**
         * Same module as getInstance(), for callers that read it as a property.
         */
        @get:JvmName("instance")
        val instance: GimbalModule
            get() = getInstance()

    }

    /**
     * The context is ignored here; setup relies on BaseApplication instead.
     */
    override fun init(context: Context?) {
        initGimbalModule()
    }

    /**
     * Each call builds a new GimbalConfigLoader to fetch config with the given context.
     */
    override fun loadProperties(context: Context) {
        GimbalConfigLoader().fetchConfig(context)
    }

    /**
     * The isCommunicatorPlugged guard makes repeated calls do nothing while a communicator is
     * plugged. Inside it, the Gimbal is initialized before the BLE communicator is plugged and its
     * properties are loaded. Only then are the four models marked searchable on the config.
     */
    override fun initGimbalModule() {
        if (!Gimbal.getInstance().isCommunicatorPlugged) {
            val application = BaseApplication.getInstance()
            Gimbal.getInstance().initialize(application)
            BleManager.plugCommunicatorIntoGimbal()
            BleManager.loadProperties("file:///android_asset/gimbal-properties-ble.xml")
            (Gimbal.getInstance().config as BleConfig).apply {
                setSearchable("MVG460", true)
                setSearchable("MVG220", true)
                setSearchable("MVG220FF", true)
                setSearchable("MVG460FFR", true)
            }
            // Scanning also accepts devices already connected at system level, and it uses the
            // low-latency scan mode.
            val configuration = EasyBLE.getInstance().scanConfiguration
            configuration.acceptSysConnectedDevice = true
            configuration.scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // 注册需手动解注册
            GimbalStateObserverable.getInstance().register()
            // Logging is switched on only for debug runs, with CommandLogFilter suppressing the
            // matching messages.
            if (SystemUtils.isRunInDebug(application)) {
                Gimbal.getInstance().setLogEnabled(true)
                Gimbal.getInstance().logger.logFilter = CommandLogFilter
            }
        }
    }

    /**
     * Undoes initGimbalModule by releasing the observer and removing the communicator. It also
     * clears the updaters under the same lock used by addUpdater, and it stops app status pushes.
     */
    override fun destroyGimbalModule() {
        // 手动解注册
        GimbalStateObserverable.getInstance().release()
        Gimbal.getInstance().removeCommunicator()
        synchronized(this) { updaters.clear() }
        appStatusPusher.setPushEnabled(false)
    }

    /**
     * Each of these getters returns a new object; nothing is cached.
     */
    override fun getAutoMoveController(): IAutoMoveController = AutoMoveModel()

    override fun getGimbalService(): IGimbalService = GimbalServiceImpl(this)

    override fun getSingleTimeMoveController(): ISingleTimeMoveController = SingleTimeMoveModel()

    override fun getTimelapsePhotographyPathService(): ITimelapsePhotographyPathService = TimelapsePhotographyModel()

    override fun getGimbalFragment(): Fragment = GimbalMainFragment()

    /**
     * 判断设备蓝牙是否处于活跃状态
     */
    override fun isBleActive() = EasyBLE.getInstance().getConnection(BleManager.getLatestDevice()) != null

    /**
     * 设置自动重连是否启用
     */
    override fun setAutoReconnectEnabled(enabled: Boolean) {
        // If no connection exists for the current device, the safe calls make this a silent no-op.
        EasyBLE.getInstance().getConnection(getCurrentDevice())?.connectionConfiguration?.autoReconnect = enabled
    }

    /**
     * A null device counts as not connected.
     */
    override fun isGimbalConnected() = getCurrentDevice()?.isConnected == true

    /**
     * 判断设备是否支持自动移动到指定方向
     *
     * 判断依据：是否支持指定角度旋转属性，或协议类型为1
     */
    override fun isAutoMoveSupported() = getCurrentDevice()?.run { isPropertySupported(properties.rotateSpecifiedAngleProperty) || properties.protocolType == 1 } == true

    /**
     * Returns BleManager's latest device, which may be null when none is known.
     */
    fun getCurrentDevice(): BleDevice? = BleManager.getLatestDevice()

    @get:JvmName("currentDevice")
    val currentDevice: BleDevice?
        get() = getCurrentDevice()

    /**
     * Builds one [model, officialModel] pair for each entry in the properties map. The pairs
     * follow the iteration order of the map's values.
     */
    override fun getSupportedGimbals(): MutableList<Array<String>> {
        val list = mutableListOf<Array<String>>()
        Gimbal.getInstance().propertiesHolder.propertiesMap.run {
            values.forEach {
                list.add(arrayOf(it.model, it.officialModel))
            }
        }
        return list
    }


    /**
     * 判断设备是否支持延时摄影路径
     *
     * 判断依据：是否支持延时摄影路径属性
     */
    override fun isTimelapsePhotographyPathSupported() = getCurrentDevice()?.run { isPropertySupported(properties.timelapsePathProperty) } == true

    /**
     * Delegates to UpdateLogExporter, which passes the result file, or null, to the callback.
     */
    override fun exportFirmwareUpgradeLogs(startTime: Long, dir: String, callback: (file: File?) -> Unit) {
        UpdateLogExporter.exportLogs(startTime, dir, callback)
    }

    /**
     * Each call creates a separate listener bound to the given activity, so calling it twice
     * attaches two listeners.
     */
    override fun enableGimbalEventListener(activity: FragmentActivity) {
        val listener = GimbalEventListener()
        listener.listen(activity)
    }

    /**
     * Duplicate updaters are not added twice. The OTA state event is still posted even when the
     * updater was already present.
     */
    fun addUpdater(updater: Updater) {
        synchronized(this) {
            if (!updaters.contains(updater)) {
                updaters.add(updater)
            }
            // 通知升级状态变化
            EventBus.getDefault().post("com.telnevia.gimbal.OTA_STATE_CHANGE")
        }
    }

    /**
     * The event is posted only when this removal empties the list. For example, with two updaters,
     * removing one posts nothing, and removing the second posts the event. Removing an updater
     * that is absent posts nothing.
     */
    fun removeUpdater(updater: Updater) {
        synchronized(this) {
            if (updaters.remove(updater) && updaters.isEmpty()) {
                // 升级器全部移除后通知升级状态变化
                EventBus.getDefault().post("com.telnevia.gimbal.OTA_STATE_CHANGE")
            }
        }
    }

    /**
     * The provider is looked up for the current device, so it changes whenever the latest device
     * changes.
     */
    fun getRequesterProvider(): RequesterProvider {
        return Gimbal.getInstance().getRequesterProvider(getCurrentDevice())
    }

    fun getGeneralParamsRequesterBuilder(): GeneralParamsRequesterBuilder {
        return getRequesterProvider().generalRequestBuilder
    }

    @get:JvmName("generalParamsRequesterBuilder")
    val generalParamsRequesterBuilder: GeneralParamsRequesterBuilder
        get() = getGeneralParamsRequesterBuilder()

    fun getPushRequester(): PushRequester {
        return getRequesterProvider().pushRequester
    }

    /**
     * Returns true if at least one registered updater reports isUpdating. The list is read under
     * the same lock as add and remove.
     */
    fun hasUpdatingUpdater(): Boolean {
        return synchronized(this) { updaters.find { it.isUpdating } != null }
    }

}
