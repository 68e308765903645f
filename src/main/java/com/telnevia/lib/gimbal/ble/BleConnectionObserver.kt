/*
 * Reacts to EasyBLE events for one device and passes them on to the communicator's connection
 * listener and data callback. Connection states become integer codes for the listener. When
 * services are discovered, it checks whether the connection supports the EletUpdater upgrade path
 * and, if so, stores a keyboard firmware cell with that mode in the device's firmware property. It
 * then reads a characteristic asynchronously and uses the returned bytes to set the real product
 * type and possibly the same upgrade mode. UpgradeReadObserver takes the UUID pair, issues the
 * read and reports the bytes, or null when nothing can be read.
 */
package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.Connection
import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.Device
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.EventObserver
import cn.wandersnail.ble.Request
import cn.wandersnail.ble.RequestBuilder
import cn.wandersnail.ble.RequestBuilderFactory
import cn.wandersnail.ble.callback.ReadCharacteristicCallback
import cn.wandersnail.commons.observer.Observe
import com.telnevia.lib.gimbal.ble.ota.EletUpdater
import com.telnevia.lib.gimbal.callback.ByteArrayCallback
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.ota.Updater
import com.telnevia.lib.gimbal.property.FirmwareProperty
import com.telnevia.lib.gimbal.transport.GimbalDevice
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.UUID

class BleConnectionObserver(
    private val communicator: BleCommunicator,
    private val device: Device
) : EventObserver {
    /**
     * Wraps the callback in an UpgradeReadObserver, which performs the read and hands the value or
     * null to the callback.
     */
    private fun createReadObserver(
        connection: Connection,
        callback: ByteArrayCallback?
    ): Observer<Array<UUID>> {
        return UpgradeReadObserver(callback, connection)
    }

    /**
     * Returns without changes when the device has no connection or EletUpdater reports no support;
     * otherwise records the ELET OTA mode.
     */
    private fun configureUpgradeSupport(device: Device) {
        val connection =
            EasyBLE.getInstance().getConnection(device) ?: return
        if (!EletUpdater.isSupported(connection)) {
            return
        }
        applyUpgradeMode(device, Updater.MODE_BLE_OTA_ELET)
    }

    /**
     * Only BleDevice instances get a cell; both configureUpgradeSupport and the product-type
     * callback write under this same keyboard key.
     */
    private fun applyUpgradeMode(device: Device, mode: Int) {
        if (device is BleDevice) {
            val cell = FirmwareProperty.Cell().apply {
                readSupported = true
                updateSupported = true
                upgradeMode = mode
            }
            device.properties.firmwareProperty.cells.put(Firmware.Type.KEYBOARD.value, cell)
        }
    }

    /**
     * Returns [service, characteristic] only when the connection exposes that characteristic, else
     * an empty array, which the observer treats as nothing to read.
     */
    private fun getUpgradeUuids(connection: Connection): Array<UUID> {
        val uuids: Array<UUID>
        val serviceUuid: UUID =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val characteristicUuid: UUID =
            UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
        uuids = if (connection.getCharacteristic(serviceUuid, characteristicUuid) != null) {
            arrayOf(serviceUuid, characteristicUuid)
        } else {
            emptyArray()
        }
        return uuids
    }

    /**
     * 读取产品类型
     */
    private fun readProductType(device: Device) {
        if (device is BleDevice) {
            val connection =
                EasyBLE.getInstance().getConnection(device) ?: return
            // With no scheduler given, the lookup runs on the subscribing thread at subscribe time
            // and emits one array without completing.
            Observable.create<Array<UUID>> {
                val array = getUpgradeUuids(connection)
                it.onNext(array)
            }.subscribe(createReadObserver(
                connection,
                object : ByteArrayCallback {
                    override fun onCall(bytes: ByteArray?) {
                        if (bytes == null) {
                            return
                        }
                        var changeMode = false
                        // Needs at least 6 bytes: the first four must equal the fixed marker, and
                        // indexes 4 and 5 are read after it; for example, marker followed by 2, 3
                        // gives realProductType [2, 3] and, since index 4 is 2, switches the mode.
                        if (bytes.size >= 6 && bytes.copyOfRange(0, 4) contentEquals byteArrayOf(
                                0x43,
                                0x50,
                                0x44,
                                0x4D
                            )
                        ) {
                            // Bytes are signed, so values of 0x80 and above are negative and fail
                            // this check.
                            if (bytes[5] > 1) {
                                device.properties.realProductType =
                                    intArrayOf(bytes[4].toInt(), bytes[5].toInt())
                            }
                            if (bytes[4].toInt() == 2) {
                                changeMode = true
                            }
                        } else {
                            // Without the marker, or with fewer than 6 bytes, the mode changes
                            // only for the "Vimble2S" model.
                            if (device.properties.model == "Vimble2S") {
                                changeMode = true
                            }
                        }
                        if (changeMode) {
                            applyUpgradeMode(device, Updater.MODE_BLE_OTA_ELET)
                        }
                    }
                }
            ))
        }
    }

    @Observe
    override fun onChanged(data: Any?) {
        super.onChanged(data)
    }

    /**
     * Only GimbalDevice instances reach the data callback; notifications from other devices are
     * dropped.
     */
    override fun onCharacteristicChanged(
        device: Device,
        service: UUID,
        characteristic: UUID,
        value: ByteArray,
    ) {
        if (device is GimbalDevice) {
            communicator.callback?.onDataReceive(device, value)
        }
    }

    /**
     * Reports failures for any device, unlike onConnectionStateChanged, which filters on
     * this.device.
     */
    override fun onConnectFailed(device: Device, errorCode: Int) {
        communicator.connectionListener?.onConnectFailed()
    }

    override fun onConnectionStateChanged(device: Device) {
        if (device == this.device) {
            val listener = communicator.connectionListener
            // DISCONNECTED and RELEASED give 3, CONNECTING gives 1, SERVICE_DISCOVERED gives 2;
            // any other state sends nothing.
            when (device.connectionState) {
                ConnectionState.DISCONNECTED,
                ConnectionState.RELEASED -> listener?.onConnectionStateChange(3)
                ConnectionState.CONNECTING -> listener?.onConnectionStateChange(1)
                ConnectionState.SERVICE_DISCOVERED -> {
                    // Upgrade support is set and the product-type read queued before the listener
                    // hears 2; notifications are then enabled and the writer options reset.
                    configureUpgradeSupport(device)
                    readProductType(device)
                    listener?.onConnectionStateChange(2)
                    BleManager.toggleNormalNotification(device, true)
                    BleManager.getWriter().resetWriteOptions()
                }
                else -> {}
            }
        }
    }

    override fun onNotificationChanged(request: Request, isEnabled: Boolean) {
        val serviceUuid = GattUuids.getNotifyServiceUuid(device)
        val characteristicUuid = GattUuids.getNotifyUuid(device)
        // Only enabling this device's notify characteristic opens the data channel; disabling it,
        // or changes on other characteristics, are ignored.
        if (request.service == serviceUuid && request.characteristic == characteristicUuid && isEnabled) {
            communicator.connectionListener?.onDataChannelOpen()
        }
    }

    class UpgradeReadObserver(
        private val callback: ByteArrayCallback?,
        private val connection: Connection,
    ) : Observer<Array<UUID>> {
        private var disposable: Disposable? = null

        override fun onSubscribe(d: Disposable) {
            disposable = d
        }

        override fun onNext(t: Array<UUID>) {
            // An empty array disposes the subscription and still calls back with null, so the
            // caller's null branch runs.
            if (t.isEmpty()) {
                disposable?.dispose()
                callback?.onCall(null)
            } else {
                // t[0] is the service and t[1] the characteristic, in the order getUpgradeUuids
                // builds them.
                val readCharacteristicBuilder: RequestBuilder<ReadCharacteristicCallback> =
                    RequestBuilderFactory().getReadCharacteristicBuilder(
                        t[0],
                        t[1]
                    )
                readCharacteristicBuilder.setCallback(object : ReadCharacteristicCallback {
                    override fun onCharacteristicRead(request: Request, value: ByteArray) {
                        callback?.onCall(value)
                    }

                    override fun onRequestFailed(request: Request, status: Int, value: Any?) {
                        callback?.onCall(null)
                    }
                })
                // The read is queued; its result arrives later through the callback set above.
                connection.execute(readCharacteristicBuilder.build())
            }
        }

        /**
         * Errors and completion are ignored; the emitting Observable never completes.
         */
        override fun onError(e: Throwable) {}
        override fun onComplete() {}
    }
}
