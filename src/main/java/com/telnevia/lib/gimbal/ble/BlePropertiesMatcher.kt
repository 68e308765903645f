/*
 * Finds the registered BleProperties whose regex matches a device name, taking the first match in
 * the holder's map iteration order or null. Spaces are removed from the name, and both name and
 * pattern are uppercased with Locale.US; for example, "vimble 2s" is tested as "VIMBLE2S".
 */
package com.telnevia.lib.gimbal.ble

import com.telnevia.lib.gimbal.Gimbal
import java.util.Locale

object BlePropertiesMatcher {
    fun findPropertiesByName(name: String): BleProperties? {
        val holder = Gimbal.getInstance().propertiesHolder
        for (properties in holder.propertiesMap.values) {
            if ((properties is BleProperties)) {
                val cleanName = name.replace(" ", "").uppercase(Locale.US)
                // The pattern is rebuilt for every entry on every call.
                val bleNamePattern = properties.bleNameRegex.uppercase(Locale.US).toRegex()
                // matches needs the whole cleaned name to fit the pattern, not just a part of it.
                if (bleNamePattern.matches(cleanName)) {
                    return properties
                }
            }
        }
        return null
    }

    fun findPropertiesByOtaName(name: String): BleProperties? {
        // An empty OTA name returns null at once; findPropertiesByName has no such check.
        if (name.isEmpty()) {
            return null
        }
        val holder = Gimbal.getInstance().propertiesHolder
        for (properties in holder.propertiesMap.values) {
            if ((properties is BleProperties)) {
                val cleanName = name.replace(" ", "").uppercase(Locale.US)
                val bleNamePattern = properties.otaNameRegex.uppercase(Locale.US).toRegex()
                if (bleNamePattern.matches(cleanName)) {
                    return properties
                }
            }
        }
        return null
    }
}
