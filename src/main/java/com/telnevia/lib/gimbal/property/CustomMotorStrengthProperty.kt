/*
 * Property with a maximum gear and a custom count, both zero by default.
 */
package com.telnevia.lib.gimbal.property

class CustomMotorStrengthProperty : Property() {
    var maxGear = 0
    var customCount = 0
}
