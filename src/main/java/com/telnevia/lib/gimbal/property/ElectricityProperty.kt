/*
 * Adds a battery count, defaulting to 2, to the base property.
 */
package com.telnevia.lib.gimbal.property

class ElectricityProperty : Property() {
    var batteryNum = 2
}
