/*
 * Receives transport events and feeds them into the gimbal. It registers connections, routes
 * incoming bytes to the device's parser and observers, and copies loaded properties into the
 * shared holder.
 */
package com.telnevia.lib.gimbal.transport.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.property.PropertiesHolder
import com.telnevia.lib.gimbal.transport.Communicator
import com.telnevia.lib.gimbal.transport.ConnectionListener
import com.telnevia.lib.gimbal.transport.GimbalConnection
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class GimbalCommunicatorCallback(private val gimbal: Gimbal) : Communicator.Callback {
    override fun onConnectionCreated(connection: GimbalConnection): ConnectionListener {
        // Keyed by device id, so a new connection for the same id replaces the old entry.
        // GimbalConnectionListener removes the entry again on state 4.
        gimbal.connectionMap[connection.device.id] = connection
        return GimbalConnectionListener(gimbal, connection.device)
    }

    override fun onDataReceive(device: GimbalDevice, data: ByteArray) {
        // Bytes reach the parser first, when one exists, and observers are notified in either
        // case.
        Gimbal.instance.getParser(device)?.postData(data)
        gimbal.internalObservable.dispatchDataReceive(device, data)
    }

    override fun onPropertiesLoaded(holder: PropertiesHolder) {
        // Version and map are copied into the existing holder, so anything holding that holder
        // sees the new values.
        gimbal.propertiesHolder.also {
            it.version = holder.version
            it.propertiesMap = holder.propertiesMap
        }
    }
}
