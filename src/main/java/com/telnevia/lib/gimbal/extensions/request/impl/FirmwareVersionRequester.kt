/*
 * Fetches the firmware version for one firmware type. The type chooses which get request is sent,
 * and the version is read back from the device cache for that type. Each type is cached on its
 * own.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.entity.FirmwareVersion
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice

class FirmwareVersionRequester(device: GimbalDevice, private val firmwareType: Firmware.Type) :
    BaseExtensionRequester<FirmwareVersion, Int>(device) {

    /**
     * Firmware versions are not written: set queues no requests.
     */
    override fun addSetRequests(builder: GeneralParamsRequesterBuilder, data: Int) {

    }

    override fun addGetRequests(builder: GeneralParamsRequesterBuilder) {
        // For example, GIMBAL and DUAL_CHIP_GIMBAL both read parameter 20, while ICON_LIBRARY,
        // REMOTE and USB_HUB share parameter 67 and pass the type along with it.
        val request = when (firmwareType) {
            Firmware.Type.GIMBAL, Firmware.Type.DUAL_CHIP_GIMBAL -> {
                GetRequest(20)
            }
            Firmware.Type.KEYBOARD, Firmware.Type.SONY, Firmware.Type.CANON, Firmware.Type.PANASONIC -> {
                GetRequest(21)
            }
            Firmware.Type.BLUETOOTH -> {
                GetRequest(35)
            }
            Firmware.Type.ICON_LIBRARY -> {
                GetRequest(67, Firmware.Type.ICON_LIBRARY)
            }
            Firmware.Type.REMOTE -> {
                GetRequest(67, Firmware.Type.REMOTE)
            }
            Firmware.Type.USB_HUB -> {
                GetRequest(67, Firmware.Type.USB_HUB)
            }
            else -> {
                null
            }
        } ?: return
        builder.addRequest(request)
    }

    override fun createParams(): FirmwareVersion {
        // The assertion relies on hasCache having been true for the same firmwareType.
        return Gimbal.instance.getRealCache(device).getFirmwareVersion(firmwareType)!!
    }

    override fun hasCache(): Boolean {
        return Gimbal.instance.getRealCache(device).getFirmwareVersion(firmwareType) != null
    }
}
