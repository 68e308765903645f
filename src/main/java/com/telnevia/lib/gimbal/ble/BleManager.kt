/*
 * Holds the one BleCommunicator and the last device connected through it. A successful connect
 * records the device and asks the communicator's callback to wrap a BleGimbalConnection. The
 * result becomes the communicator's connection listener. It also plugs the communicator into
 * Gimbal with default properties from assets, replaces Gimbal's properties from a file when the
 * file is newer or forced, and toggles notifications on a connected device.
 */
package com.telnevia.lib.gimbal.ble

import androidx.annotation.Keep

import cn.wandersnail.ble.ConnectionConfiguration
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.RequestBuilderFactory

import com.telnevia.lib.gimbal.Gimbal

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Singleton: every caller shares one communicator and one last-connected device.
 */
@Keep
object BleManager {
    private val communicator = BleCommunicator()
    private var connectedDevice: BleDevice? = null
    private val propertiesLoader = PropertiesLoader()

    private fun createConnectionConfiguration(autoReconnect: Boolean): ConnectionConfiguration {
        val configuration = ConnectionConfiguration()
        configuration.isAutoReconnect = autoReconnect
        // The immediate-reconnect count is fixed at 0 whatever autoReconnect is.
        configuration.reconnectImmediatelyMaxTimes = 0
        return configuration
    }

    /**
     * 连接设备
     */
    fun connect(device: BleDevice, config: ConnectionConfiguration): Boolean {
        val observer = BleConnectionObserver(communicator, device)
        // A non-null connection means EasyBLE accepted the request. Only then is connectedDevice
        // replaced, so a failed attempt keeps the previous device. If no callback is set, the
        // listener becomes null.
        if (EasyBLE.getInstance().connect(device, config, observer) != null) {
            connectedDevice = device
            val connection = communicator.callback?.onConnectionCreated(BleGimbalConnection(device))
            communicator.setConnectionListener(connection)
            return true
        }
        return false
    }

    /**
     * 连接设备
     */
    fun connect(device: BleDevice, autoReconnect: Boolean): Boolean {
        // Same steps as the overload above, but the configuration is built from autoReconnect. The
        // two bodies must be kept in step.
        val configuration = createConnectionConfiguration(autoReconnect)
        val observer = BleConnectionObserver(communicator, device)
        if (EasyBLE.getInstance().connect(device, configuration, observer) != null) {
            connectedDevice = device
            val connection = communicator.callback?.onConnectionCreated(BleGimbalConnection(device))
            communicator.setConnectionListener(connection)
            return true
        }
        return false
    }

    /**
     * The same device as getLatestDevice(), for callers that read it as a property.
     */
    val latestDevice: BleDevice?
        @JvmName("latestDevice") get() = getLatestDevice()

    /**
     * 获取最新连接的设备
     */
    fun getLatestDevice(): BleDevice? {
        // Returns the recorded device only while EasyBLE still holds a connection with the same
        // address. Otherwise it returns null, but the field itself is not cleared.
        if (connectedDevice != null) {
            for (conn in EasyBLE.getInstance().connections) {
                if (connectedDevice!!.address == conn.device.address) {
                    return connectedDevice
                }
            }
        }
        return null
    }

    fun getWriter(): BleDataWriter {
        return communicator.getDataWriter()
    }

    /**
     * 动态加载ble属性配置文件
     *
     * @param propertiesPath android的asset路径以file:///android_asset/前缀，其他标准路径。比如file:///android_asset/AS6/as6-config.xml或/storage/emulated/0/as6-config.xml；
     * @param force          一般情况下，用指定的属性配置文件覆盖掉程序中的默认属性配置，前提是指定的属性配置版本比较新；如果force为true，则强制覆盖；
     */
    fun loadProperties(propertiesPath: String, force: Boolean = false): Boolean {
        propertiesPath.let {
            var inputStream: InputStream? = null
            if (it.startsWith("file:///android_asset/")) {
                try {
                    inputStream = Gimbal.instance.context.assets.open(it.replace("file:///android_asset/", ""))
                } catch (ignore: Exception) {
                }
            } else {
                val file = File(it)
                if (file.exists() && file.isFile) {
                    try {
                        inputStream = FileInputStream(file)
                    } catch (ignore: Exception) {
                    }
                }
            }
            if (inputStream != null) {
                val propertiesHolder = propertiesLoader.parse(inputStream)
                // The file's version must be strictly greater unless force is set. With a current
                // version of 3, a file at version 3 returns false and one at version 4 is applied.
                if (propertiesHolder != null && (force || propertiesHolder.version > Gimbal.instance.propertiesHolder.version)) {
                    // Fields are copied into Gimbal's existing holder instead of replacing the
                    // holder, so anyone holding a reference to it sees the new values. isDefault
                    // becomes false.
                    Gimbal.instance.propertiesHolder.version = propertiesHolder.version
                    Gimbal.instance.propertiesHolder.propertiesMap = propertiesHolder.propertiesMap
                    Gimbal.instance.propertiesHolder.isDefault = false
                    return true
                }
            }
            return false
        }
    }

    /**
     * 将[BleCommunicator]加入[Gimbal]中
     */
    fun plugCommunicatorIntoGimbal() {
        // Only the first call plugs the communicator in and loads defaults. A missing asset makes
        // open throw, and a null parse throws the RuntimeException. The defaults reach a callback
        // only if one is set by then.
        if (!Gimbal.instance.isCommunicatorPlugged) {
            Gimbal.instance.plugCommunicator(communicator)
            val default = propertiesLoader.parse(Gimbal.instance.context.assets.open("default-gimbal-properties-ble.xml"))
                ?: throw RuntimeException("failed to load default-gimbal-properties-ble.xml under assets")
            communicator.callback?.onPropertiesLoaded(default)
        }
    }

    /**
     * 切换正常通知状态
     */
    fun toggleNormalNotification(device: Device, enable: Boolean) {
        // A null connection means nothing is executed, even though the request is still built.
        val connection = EasyBLE.getInstance().getConnection(device)
        val builder = RequestBuilderFactory().getSetNotificationBuilder(GattUuids.getNotifyServiceUuid(device), GattUuids.getNotifyUuid(device), enable)
        connection?.execute(builder.build())
    }
}
