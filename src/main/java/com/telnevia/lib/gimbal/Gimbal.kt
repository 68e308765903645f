/*
 * Central SDK object that holds the Application, at most one plugged Communicator, one parser per
 * device id, and the Observable used to publish events to observers. Construction either reuses an
 * Observable supplied by the builder, along with its dispatcher and executor, or builds its own.
 * Callers must call initialize(application) before plugCommunicator, and must call
 * removeCommunicator before plugging another one. Removal releases the communicator, cancels
 * request tasks, stops and drops every parser, and unregisters all observers. getInstance lazily
 * creates one shared instance from a default builder.
 */
package com.telnevia.lib.gimbal

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import cn.wandersnail.commons.observer.Observable
import cn.wandersnail.commons.observer.Observer
import cn.wandersnail.commons.poster.MethodInfo
import cn.wandersnail.commons.poster.PosterDispatcher
import cn.wandersnail.commons.poster.ThreadMode
import com.telnevia.lib.gimbal.data.State
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.event.ObserverRegistry
import com.telnevia.lib.gimbal.event.ResponsePublisher
import com.telnevia.lib.gimbal.factory.ControllerFactory
import com.telnevia.lib.gimbal.factory.ExtensionRequesterFactory
import com.telnevia.lib.gimbal.factory.UpdaterFactory
import com.telnevia.lib.gimbal.factory.defaults.DefaultControllerFactory
import com.telnevia.lib.gimbal.factory.defaults.DefaultExtensionRequesterFactory
import com.telnevia.lib.gimbal.factory.defaults.DefaultUpdaterFactory
import com.telnevia.lib.gimbal.parse.BaseParser
import com.telnevia.lib.gimbal.property.PropertiesHolder
import com.telnevia.lib.gimbal.request.RequestProcessor
import com.telnevia.lib.gimbal.request.RequesterProvider
import com.telnevia.lib.gimbal.request.params.RequesterProviderImpl
import com.telnevia.lib.gimbal.transport.Communicator
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.transport.impl.DataWriterHolder
import com.telnevia.lib.gimbal.transport.impl.GimbalCommunicatorCallback
import com.telnevia.lib.gimbal.util.GimbalLogger
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 云台SDK的核心管理类
 */
@Keep
class Gimbal(builder: GimbalBuilder) {
    /**
     * Set only by initialize. While it is null, both context and plugCommunicator throw.
     */
    private var application: Application? = null

    /**
     * 获取Gimbal对应的上下文
     * @return 应用上下文
     */
    val context: Context
        get() {
            // Any use of context before initialize fails with a RuntimeException instead of
            // returning null.
            if (application == null) {
                throw RuntimeException("The SDK has not been initialized, make sure to call initialize(Application, String) first.")
            }
            return application!!
        }

    /**
     * 获取属性管理器对象，用于获取设备属性
     * @return 属性管理器
     */
    val propertiesHolder: PropertiesHolder = PropertiesHolder()

    /**
     * 获取当前配置
     * @return 当前配置
     */
    var config: Config = Config()
        /**
         * Replaced only by plugCommunicator with communicator.config(). Before any plug it is a
         * default Config().
         */
        private set
    /**
     * One parser per device id. addParser overwrites an existing entry for the same id.
     */
    private val parserMap: HashMap<String, BaseParser> = HashMap()
    internal val connectionMap: ConcurrentHashMap<String, GimbalConnection> = ConcurrentHashMap()
    /**
     * Uses the builder's logger if one is given, otherwise a new one tagged "Gimbal".
     */
    val logger: GimbalLogger = builder.logger ?: GimbalLogger("Gimbal")
    private val observable: Observable
    internal val poster: PosterDispatcher
    internal val executorService: ExecutorService
    internal var communicator: Communicator? = null
    var writerHolder: DataWriterHolder? = null
        private set
    internal val internalObservable = ObserverRegistry()
    internal val publisher: ResponsePublisher
    internal val requestProcessor: RequestProcessor
    internal var requesterProvider: RequesterProvider? = null
        private set

    /**
     * Used by getInstance, so the singleton is always built from the shared defaultBuilder.
     */
    private constructor() : this(defaultBuilder) {

    }

    init {
        // Only takes effect when the SDK builds its own PosterDispatcher below.
        val defaultThreadMode = builder.methodDefaultThreadMode ?: ThreadMode.BACKGROUND
        val globalObservable = builder.observable
        // With a supplied Observable, its dispatcher and that dispatcher's executor are reused. In
        // that case builder.executorService and the default thread mode are ignored.
        if (globalObservable != null) {
            observable = globalObservable
            poster = observable.posterDispatcher
            executorService = poster.executorService
        } else {
            // Gimbal SDK会去管理PosterDispatcher和Observable
            executorService = builder.executorService ?: Executors.newCachedThreadPool()
            poster = PosterDispatcher(executorService, defaultThreadMode)
            observable = Observable(poster, builder.observeAnnotationRequired)
        }
        // The publisher and request processor share the Observable and executor chosen above.
        publisher = ResponsePublisher(observable)
        requestProcessor = RequestProcessor(this, executorService)
    }

    internal fun addParser(parser: BaseParser) {
        parserMap[parser.device.id] = parser
    }

    /**
     * 清除指定设备缓存
     * @param device 云台设备
     */
    fun clearCache(device: GimbalDevice?) {
        // A null device, or one without a parser, is a no-op.
        device?.run {
            parserMap[id]?.resetCache()
        }
    }

    /**
     * Each access creates a new factory instance. The same holds for the other factory getters
     * below.
     */
    val controllerFactory: ControllerFactory get() = DefaultControllerFactory()

    internal fun getParser(device: GimbalDevice): BaseParser? = parserMap[device.id]

    /**
     * 获取可用的云台设备缓存，即当前该设备的真实缓存
     * @param device 云台设备
     * @return 云台设备缓存信息
     */
    internal fun getRealCache(device: GimbalDevice): Cache {
        // Returns the parser's own Cache object, so changes are seen by the parser. Without a
        // parser, a throwaway Cache(device) is returned and not stored.
        return parserMap[device.id]?.cache ?: Cache(device)
    }

    /**
     * 获取指定设备缓存，注意：返回的是缓存的副本
     * @param device 云台设备
     * @return 云台设备缓存信息
     */
    fun getCache(device: GimbalDevice): Cache {
        return parserMap[device.id]?.cache?.clone() ?: Cache(device)
    }

    /**
     * 获取拓展请求器工厂
     * @return 拓展请求器工厂 [ExtensionRequesterFactory]
     */
    val extensionRequesterFactory: ExtensionRequesterFactory
        get() = DefaultExtensionRequesterFactory()

    /**
     * 获取可以升级云台相关设备固件和数据的工厂类
     * @return 升级器工厂 [UpdaterFactory]
     */
    val updaterFactory: UpdaterFactory
        get() = DefaultUpdaterFactory()

    /**
     * 获取请求供应器，即一些设备属性的请求集合器
     * @param device 云台设备
     * @return 请求供应器
     */
    fun getRequesterProvider(device: GimbalDevice?): RequesterProvider {
        // The cached provider is rebuilt when none exists or device is not equal to its device. It
        // is also rebuilt when the two device objects report different gimbalConnectionState
        // values. For example, an equal device object that is now disconnected while the cached
        // one was connected gets a new provider.
        var recreate = false
        if (requesterProvider == null || device != requesterProvider!!.device) {
            recreate = true
        } else {
            if (device?.gimbalConnectionState != requesterProvider?.device?.gimbalConnectionState) {
                recreate = true
            }
        }
        if (recreate) {
            requesterProvider = RequesterProviderImpl(device)
        }
        // Non-null here because the branch above either kept or created a provider.
        return requesterProvider!!
    }

    /**
     * 设备状态
     * @param device 云台设备
     * @return 状态信息
     */
    fun getState(device: GimbalDevice): State {
        // An unknown device gets a fresh default State that is not stored.
        return parserMap[device.id]?.state ?: State()
    }

    /**
     * 初始化云台
     * @param application 应用
     */

    fun initialize(application: Application) {
        // A later call simply replaces the stored Application.
        this.application = application
    }

    /**
     * 是否拔插了通讯器
     * @return 是否插有通讯器
     */
    val isCommunicatorPlugged: Boolean get() = communicator != null

    /**
     * 观察者是否被注册
     * @param observer 观察者
     */
    fun isObserverRegistered(observer: Observer): Boolean {
        return observable.isRegistered(observer)
    }

    /**
     * 通知指定事件对应的订阅方法运行
     * @param info [MethodInfo]
     */
    fun notifyObservers(info: MethodInfo) {
        observable.notifyObservers(info)
    }

    /**
     * 拔插通讯器
     * @param communicator 通讯器
     *
     * @throws RuntimeException 已经拔插了通讯器，在未拔下通讯器前，又拔插通讯器
     * @throws RuntimeException 尚未执行[initialize]方法前拔插通讯器
     */
    @Synchronized
    fun plugCommunicator(communicator: Communicator) {
        // The duplicate-communicator check runs before the initialization check. Either failure
        // throws before any field changes.
        if (this.communicator != null) {
            throw RuntimeException("Communicator already exists, must call removeCommunicator() to remove it first.")
        }
        if (application == null) {
            throw RuntimeException("The SDK has not been initialized, make sure to call initialize(Application, String) first.")
        }
        // All fields are assigned before communicator.initialize runs, so the callback and
        // writerHolder already refer to this communicator when it starts.
        this.communicator = communicator
        config = communicator.config()
        writerHolder = DataWriterHolder(this, communicator.dataWriter())
        communicator.setLogEnabled(logger.isEnabled)
        communicator.setCallback(GimbalCommunicatorCallback(this))
        communicator.initialize(application!!, observable)
    }

    /**
     * 注册观察者
     * @param observer 观察者
     */
    fun registerObserver(observer: Observer) {
        observable.registerObserver(observer)
    }

    /**
     * 拔下通讯器
     */
    @Synchronized
    fun removeCommunicator() {
        // Teardown order: release the communicator, clear internal observers, cancel every request
        // task (null selects all), stop each parser, then drop them.
        communicator?.release()
        communicator = null
        internalObservable.clear()
        requestProcessor.cancelTasks(null)
        parserMap.forEach {
            it.value.stop()
        }
        parserMap.clear()
        // This also removes observers the app registered through registerObserver, so they must be
        // registered again after the next plug.
        observable.unregisterAll()
        writerHolder = null
    }

    /**
     * Removes by the key given, which addParser stores as the device id.
     */
    internal fun removeParser(address: String): BaseParser? {
        return parserMap.remove(address)
    }

    /**
     * @param enable 是否使能输出信息
     */
    fun setLogEnabled(enable: Boolean) {
        // Also forwarded to the current communicator. A communicator plugged later receives the
        // flag in plugCommunicator.
        logger.isEnabled = enable
        communicator?.let {
            it.setLogEnabled(enable)
        }
    }

    /**
     * 取消注册观察者
     * @param observer 观察者
     */
    fun unregisterObserver(observer: Observer) {
        observable.unregisterObserver(observer)
    }

    companion object {
        const val TAG = "Gimbal"

        /**
         * Volatile so the double-checked read in getInstance sees a fully constructed instance.
         */
        @Volatile
        @JvmField
        internal var internalInstance: Gimbal? = null

        private val defaultBuilder: GimbalBuilder = GimbalBuilder()

        /**
         * Same instance as getInstance(), for callers that read it as a property.
         */
        @get:JvmName("instance")
        val instance: Gimbal
            get() = getInstance()

        /**
         * 获取构建器
         * @return [GimbalBuilder]
         */
        fun getBuilder(): GimbalBuilder {
            // Returns a new builder on each call.
            return GimbalBuilder()
        }

        /**
         * 获取对应的SDK实例
         * @return [Gimbal]实例
         */
        fun getInstance(): Gimbal {
            // Double-checked locking: the lock is taken only while no instance exists, and the
            // null check is repeated inside it so only one Gimbal is created.
            if (internalInstance == null) {
                synchronized(Gimbal::class.java) {
                    if (internalInstance == null) {
                        internalInstance = Gimbal()
                    }
                }
            }
            return internalInstance!!
        }
    }
}
