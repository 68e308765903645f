/*
 * Reads the version-or-ability characteristic of EletUpdater's upgrade service over an existing
 * EasyBLE connection and passes the raw bytes to a ByteArrayCallback.
 * readFirmwareInfoCharacteristic finds the connection and emits the UUID pair from an Observable,
 * or an empty array when the characteristic is absent. FirmwareInfoReadObserver turns that into a
 * read request. The callback gets the value on success and null on a failed read.
 */
package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.Connection
import cn.wandersnail.ble.EasyBLE
import cn.wandersnail.ble.Request
import cn.wandersnail.ble.RequestBuilder
import cn.wandersnail.ble.RequestBuilderFactory
import cn.wandersnail.ble.callback.ReadCharacteristicCallback
import com.telnevia.lib.gimbal.ble.ota.EletUpdater
import com.telnevia.lib.gimbal.callback.ByteArrayCallback
import com.telnevia.lib.gimbal.request.BleExternalRequester
import com.telnevia.lib.gimbal.transport.GimbalDevice
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.UUID

class BleFirmwareInfoRequester : BleExternalRequester {
    /**
     * Unlike UpgradeReadObserver, an empty array only disposes here and does not call the
     * callback, so the caller gets no reply when the characteristic is missing.
     */
    class FirmwareInfoReadObserver(
        private val callback: ByteArrayCallback?,
        private val connection: Connection,
    ) : Observer<Array<UUID>> {
        private var disposable: Disposable? = null

        override fun onSubscribe(d: Disposable) {
            disposable = d
        }

        override fun onNext(t: Array<UUID>) {
            if (t.isEmpty()) {
                disposable?.dispose()
            } else {
                // t[0] is the service and t[1] the characteristic, as getUpgradeUuids orders them.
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
                // Runs asynchronously; the value reaches the callback above.
                connection.execute(readCharacteristicBuilder.build())
            }
        }

        override fun onError(e: Throwable) {}
        override fun onComplete() {}
    }

    private fun createReadObserver(
        connection: Connection,
        callback: ByteArrayCallback?
    ): Observer<Array<UUID>> {
        return FirmwareInfoReadObserver(callback, connection)
    }

    private fun getUpgradeUuids(connection: Connection): Array<UUID> {
        // Checking for the characteristic first means no read is issued for one the device does
        // not expose.
        return if (connection.getCharacteristic(
                EletUpdater.UUID_UPGRADE_SERVICE,
                EletUpdater.UUID_UPGRADE_VER_OR_ABILITY
            ) != null
        ) {
            arrayOf(
                EletUpdater.UUID_UPGRADE_SERVICE,
                EletUpdater.UUID_UPGRADE_VER_OR_ABILITY
            )
        } else {
            emptyArray()
        }
    }

    /**
     * 读取固件版本信息
     */
    override fun readFirmwareInfoCharacteristic(device: GimbalDevice, callback: ByteArrayCallback?) {
        // A non-BleDevice, or a device without a connection, returns without ever calling the
        // callback.
        if (device is BleDevice) {
            val connection = EasyBLE.getInstance().getConnection(device) ?: return
            // Emits once, synchronously on subscribe, with no completion.
            Observable.create<Array<UUID>> {
                val array = getUpgradeUuids(connection)
                it.onNext(array)
            }.subscribe(createReadObserver(connection, callback))
        }
    }
}
