/*
 * Tracks one device's connection lifecycle. On state changes it creates or stops the response
 * parser and cleans up tasks and the connection map. When the data channel opens, it queues
 * firmware version reads on a background executor. Every state change and the channel-open event
 * are forwarded to the gimbal's internal observers.
 */
package com.telnevia.lib.gimbal.transport.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.parse.AkParser
import com.telnevia.lib.gimbal.parse.BaseParser
import com.telnevia.lib.gimbal.parse.ResponseParser
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.params.CommandSender
import com.telnevia.lib.gimbal.transport.ConnectionListener
import com.telnevia.lib.gimbal.transport.GimbalDevice

internal class GimbalConnectionListener(private val gimbal: Gimbal, private val device: GimbalDevice) : ConnectionListener {
    private var parser: BaseParser? = null

    override fun getDevice(): GimbalDevice = device

    override fun onConnectFailed() {
        gimbal.internalObservable.dispatchConnectFailed(device)
    }

    override fun onConnectionStateChange(state: Int) {
        when (state) {
            // Protocol type 2 gets an AkParser and every other type gets a ResponseParser; the
            // parser is replaced each time state 2 arrives.
            2 -> parser = when (device.properties.protocolType) {
                2 -> AkParser(gimbal, device)
                else -> ResponseParser(gimbal, device)
            }
            // The parser field is not cleared here, and pending request tasks for this device are
            // cancelled.
            3 -> {
                parser?.stop()
                gimbal.requestProcessor.cancelTasks(device)
            }
            4 -> gimbal.connectionMap.remove(device.id)
        }
        // Observers are notified after the local handling, and this also happens for states not
        // matched above.
        gimbal.internalObservable.dispatchConnectionStateChange(device, state)
    }

    override fun onDataChannelOpen() {
        // Runs on the executor after a 500 ms pause. The dispatch below does not wait for it, so
        // observers hear about the open channel before these requests are sent.
        gimbal.executorService.execute {
            Thread.sleep(500)
            if (device.properties.model == "G6 Plus") {
                CommandSender().sendCommand(2, device, "A5 5A 03 55", null)
            }

            // All reads are queued on one builder and sent together by a single buildAndExecGet,
            // in the order they are added.
            val builder = Gimbal.instance.getRequesterProvider(device).generalRequestBuilder
            val property = device.properties.firmwareProperty
            if (property.isKeyboardMultiFirmware) {
                builder.addRequest(GetRequest(58))
            }
            // One request 21 serves both keyboard and remote support.
            if (property.supportFirmwareVersionRead(Firmware.Type.KEYBOARD) ||
                property.supportFirmwareVersionRead(Firmware.Type.REMOTE)) {
                builder.addRequest(GetRequest(21))
            }
            if (property.supportFirmwareVersionRead(Firmware.Type.BLUETOOTH)) {
                builder.addRequest(GetRequest(35))
            }
            if (property.supportFirmwareVersionRead(Firmware.Type.ICON_LIBRARY)) {
                // Request 67 is used twice, with the firmware type passed as the second argument
                // to tell the two apart.
                builder.addRequest(GetRequest(67, Firmware.Type.ICON_LIBRARY))
            }
            if (property.supportFirmwareVersionRead(Firmware.Type.USB_HUB)) {
                builder.addRequest(GetRequest(67, Firmware.Type.USB_HUB))
            }
            if (property.supportFirmwareVersionRead(Firmware.Type.GIMBAL)) {
                builder.addRequest(GetRequest(20))
            }
            builder.buildAndExecGet()
        }
        gimbal.internalObservable.dispatchDataChannelOpen(device)
    }
}
