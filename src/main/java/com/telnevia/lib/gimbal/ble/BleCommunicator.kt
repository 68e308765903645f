/*
 * Adapts the EasyBLE library to the gimbal Communicator contract. The first initialize builds
 * EasyBLE with this class's device creator, logger, scan settings and observable; later calls
 * reuse the existing instance. The class hands out one shared data writer, requester, updater
 * factory and config, and passes connect requests to BleManager. The callback must be set through
 * setCallback before connecting, because BleManager asks it to build the object that becomes the
 * connection listener. release shuts EasyBLE down and clears both the callback and the listener.
 */
package com.telnevia.lib.gimbal.ble

import android.app.Application
import android.bluetooth.le.ScanSettings

import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.ScanConfiguration
import cn.wandersnail.ble.util.DefaultLogger
import cn.wandersnail.commons.observer.Observable

import com.telnevia.lib.gimbal.Config
import com.telnevia.lib.gimbal.factory.UpdaterFactory
import com.telnevia.lib.gimbal.request.BleExternalRequester
import com.telnevia.lib.gimbal.transport.BleGattCommunicator
import com.telnevia.lib.gimbal.transport.Communicator
import com.telnevia.lib.gimbal.transport.ConnectionListener
import com.telnevia.lib.gimbal.transport.DataWriter
import com.telnevia.lib.gimbal.transport.GimbalDevice
import com.telnevia.lib.gimbal.ble.ota.BleUpdaterFactory

class BleCommunicator : BleGattCommunicator {

    /**
     * 获取交互回调，[Connection]要创建，需要用到它
     */
    var callback: Communicator.Callback? = null
        /**
         * Only setCallback and release change it, so outside code can read the callback but not
         * replace it.
         */
        private set

    /**
     * 连接状态监听器
     */
    var connectionListener: ConnectionListener? = null
        private set
    private val logger = DefaultLogger("BleCommunicator")
    private var initialized = false
    private val dataWriter = BleDataWriter()
    private val externalRequester = BleFirmwareInfoRequester()
    private val updaterFactory = BleUpdaterFactory()
    private val config = BleConfig()

    /**
     * 设置连接状态监听器
     */
    fun setConnectionListener(connectionListener: ConnectionListener?) {
        // BleManager calls this after each accepted connect, passing whatever the callback
        // returned, which may be null.
        this.connectionListener = connectionListener
    }

    fun getDataWriter(): BleDataWriter {
        return dataWriter
    }

    override fun config(): Config {
        return config
    }

    override fun createAndConnect(device: GimbalDevice, autoReconnect: Boolean) {
        // Devices that are not BleDevice are ignored, and the Boolean that BleManager.connect
        // returns is discarded.
        if (device is BleDevice) {
            BleManager.connect(device, autoReconnect)
        }
    }

    override fun dataWriter(): DataWriter {
        return dataWriter
    }

    override fun externalRequester(): BleExternalRequester {
        return externalRequester
    }

    /**
     * Returns the same instance as externalRequester().
     */
    override fun bleExternalRequester(): BleExternalRequester {
        return externalRequester
    }

    override fun initialize(application: Application, observable: Observable) {
        // The builder runs only on the first call, so scan settings and the observable given on
        // later calls have no effect, although easyBLE.initialize(application) still runs each
        // time.
        val easyBLE = if (!initialized) {
            EasyBLE.getBuilder().apply {
                setDeviceCreator(BleDeviceCreator())
                setLogger(logger)
                setScanConfiguration(ScanConfiguration().apply {
                    scanSettings = ScanSettings.Builder().run {
                        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        build()
                    }
                    rssiLowLimit = -130
                    isAcceptSysConnectedDevice = true
                    isOnlyAcceptBleDevice = true
                })
                setObservable(observable)
            }.build()
        } else EasyBLE.getInstance()
        easyBLE.initialize(application)
        // Set only after initialize returns, so a throw leaves it false and the next call builds
        // EasyBLE again.
        initialized = true
    }

    override fun setLogEnabled(enable: Boolean) {
        logger.setEnabled(enable)
    }

    override fun release() {
        // After this, setCallback must be called again before any new connection can produce a
        // listener.
        EasyBLE.getInstance().release()
        this.callback = null
        connectionListener = null
    }

    override fun setCallback(callback: Communicator.Callback) {
        this.callback = callback
    }

    override fun updaterFactory(): UpdaterFactory? {
        return updaterFactory
    }
}
