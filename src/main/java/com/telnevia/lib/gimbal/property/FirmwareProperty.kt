/*
 * Stores per-firmware-type update and read capabilities in cells keyed by the type's value, and
 * answers -1 or false for types that have no cell.
 */
package com.telnevia.lib.gimbal.property

import android.util.SparseArray
import com.telnevia.lib.gimbal.entity.Firmware

class FirmwareProperty {
    val cells = SparseArray<Cell>()
    var isKeyboardMultiFirmware = false

    fun getUpdateMode(type: Firmware.Type): Int {
        return cells[type.value]?.upgradeMode ?: -1
    }

    fun isUpdateSupported(type: Firmware.Type): Boolean {
        return cells[type.value]?.updateSupported ?: false
    }

    fun supportFirmwareVersionRead(type: Firmware.Type): Boolean {
        return if (type == Firmware.Type.GIMBAL) {
            // A gimbal version read is also allowed when only the dual-chip gimbal cell supports
            // it.
            cells[Firmware.Type.GIMBAL.value]?.readSupported == true || cells[Firmware.Type.DUAL_CHIP_GIMBAL.value]?.readSupported == true
        } else {
            cells[type.value]?.readSupported ?: false
        }
    }

    class Cell {
        /**
         * -1 means no upgrade mode is known for this type.
         */
        var upgradeMode = -1
        var updateSupported = false
        var readSupported = false
    }
}
