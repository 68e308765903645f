/*
 * Maps each Firmware.Type ordinal to a small case number from 1 to 5 so that code can branch on a
 * firmware type with an int switch. The array is sized to the full enum, so any type not set in
 * the static block keeps the default value 0.
 */
package com.telnevia.gimbal.ui.activity;

import com.telnevia.lib.gimbal.entity.Firmware;

public final class FirmwareTypeMap {
    // Lookup from Firmware.Type ordinal to a switch case index
    public static final int[] $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type = new int[Firmware.Type.values().length];

    static {
        // The numbering starts at 1, which leaves 0 to mean a type with no entry.
        $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type[Firmware.Type.GIMBAL.ordinal()] = 1;
        $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type[Firmware.Type.DUAL_CHIP_GIMBAL.ordinal()] = 2;
        $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type[Firmware.Type.BLUETOOTH.ordinal()] = 3;
        $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type[Firmware.Type.ICON_LIBRARY.ordinal()] = 4;
        $SwitchMap$com$telnevia$lib$gimbal$entity$Firmware$Type[Firmware.Type.USB_HUB.ordinal()] = 5;
    }
}
