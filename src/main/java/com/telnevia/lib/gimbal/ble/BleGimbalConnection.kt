/*
 * Adapts a BleDevice to GimbalConnection by looking up its EasyBLE connection on every call. A
 * missing connection, or one in RELEASED state, counts as destroyed. In that case connect and
 * disconnect return false. Otherwise they return true as soon as the request is issued, not when
 * it finishes.
 */
package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.ConnectionState
import cn.wandersnail.ble.EasyBLE
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice

class BleGimbalConnection(private val device: BleDevice) : GimbalConnection {
    override fun connect(): Boolean {
        if (!isDestroyed()) {
            EasyBLE.getInstance().getConnection(device)?.reconnect()
            return true
        }
        return false
    }

    override fun getDevice(): GimbalDevice {
        return device
    }

    override fun setAutoConnectEnabled(enabled: Boolean) {
        // Does nothing when the device has no connection.
        EasyBLE.getInstance().getConnection(device)?.connectionConfiguration?.setAutoReconnect(enabled)
    }

    override fun disconnect(): Boolean {
        if (!isDestroyed()) {
            EasyBLE.getInstance().getConnection(device)?.disconnect()
            return true
        }
        return false
    }

    override fun destroy() {
        // isDestroyed reports true only once the connection is gone or its state reads RELEASED.
        EasyBLE.getInstance().getConnection(device)?.release()
    }

    override fun isDestroyed(): Boolean {
        val connection =
            EasyBLE.getInstance().getConnection(device) ?: return true
        return connection.connectionState == ConnectionState.RELEASED
    }
}
