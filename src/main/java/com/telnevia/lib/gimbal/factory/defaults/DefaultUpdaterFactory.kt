/*
 * Picks the firmware updater for a device from the update mode that its firmware property reports
 * for the firmware's type. Four known modes map to built-in send-file or send-URL updaters. Any
 * other mode is delegated to the updater factory of the Gimbal singleton's communicator, and the
 * result is null when no communicator is set.
 */
package com.telnevia.lib.gimbal.factory.defaults

import android.content.Context

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.factory.UpdaterFactory
import com.telnevia.lib.gimbal.ota.AkSendFileUpdater
import com.telnevia.lib.gimbal.ota.AkSendUrlUpdater
import com.telnevia.lib.gimbal.ota.BeforeAkSendFileUpdater
import com.telnevia.lib.gimbal.ota.BeforeAkSendUrlUpdater
import com.telnevia.lib.gimbal.ota.Updater
import com.telnevia.lib.gimbal.transport.GimbalDevice

class DefaultUpdaterFactory : UpdaterFactory {
	override fun getUpdater(context: Context, device: GimbalDevice, firmware: Firmware): Updater? {
		// The communicator's factory is looked up before the mode is checked, although only the
		// fallback branch uses it.
		val communicator = Gimbal.getInstance().communicator
		val factory = communicator?.updaterFactory()
		// Update modes 2 to 5 use a built-in updater; any other mode defers to the communicator's factory
		return when (device.properties.firmwareProperty.getUpdateMode(firmware.type)) {
			Updater.MODE_SEND_FILE_G6 -> BeforeAkSendFileUpdater(context, device, firmware)
			Updater.MODE_SEND_FILE_AK -> {
				// Keyboard firmware for a device whose model is "REMOTE" is relabelled as REMOTE
				// firmware with the same uri; for any other model a copy with the original type is
				// built.
				if (firmware.type == Firmware.Type.KEYBOARD) {
					val type = when (device.properties.model) {
						"REMOTE" -> Firmware.Type.REMOTE
						else -> firmware.type
					}
					AkSendFileUpdater(context, device, Firmware(type, firmware.uri))
				} else {
					AkSendFileUpdater(context, device, firmware)
				}
			}
			Updater.MODE_SEND_URL_WG2X -> BeforeAkSendUrlUpdater(context, device, firmware)
			Updater.MODE_SEND_URL_AK -> AkSendUrlUpdater(context, device, firmware)
			else -> factory?.getUpdater(context, device, firmware)
		}
	}
}
