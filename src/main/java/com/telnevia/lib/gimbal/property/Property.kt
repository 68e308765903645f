/*
 * Base capability record: a support flag, a write-limit flag and minimum firmware version strings
 * keyed by firmware type value. Lookups for missing entries return empty strings.
 */
package com.telnevia.lib.gimbal.property

import android.util.SparseArray
import com.telnevia.lib.gimbal.entity.Firmware
import kotlin.jvm.JvmOverloads

open class Property : Supportable {
    /**
     * Set by the loader when the device lists the property; read it through isSupported.
     */
    var supported = false
    override fun isSupported(): Boolean = supported
    var isWriteLimit = false
    val minVersions = SparseArray<String>()
    val minBluetoothVersion: String
        get() {
            return minVersions[Firmware.Type.BLUETOOTH.value] ?: ""
        }
    val minGimbalVersion: String
        get() {
            return minVersions[Firmware.Type.GIMBAL.value] ?: ""
        }

    @JvmOverloads
    fun getMinKeyboardVersion(type: Firmware.Type = Firmware.Type.KEYBOARD): String {
        return minVersions[type.value] ?: ""
    }

    /**
     * Returns the keys among keyboard, Sony, Panasonic and Canon that have a minimum version, in
     * SparseArray's ascending key order.
     */
    val minKeyboardVersionTypes: Collection<Int>
        get() {
            val list = ArrayList<Int>()
            for (i in 0 until minVersions.size()) {
                val typeValue: Int = minVersions.keyAt(i)
                if (typeValue == Firmware.Type.KEYBOARD.value || typeValue == Firmware.Type.SONY.value || typeValue == Firmware.Type.PANASONIC.value || typeValue == Firmware.Type.CANON.value) {
                    list.add(typeValue)
                }
            }
            return list
        }
}
