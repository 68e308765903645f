/*
 * Holds six strength limits that default to alternating -100 and 100.
 */
package com.telnevia.lib.gimbal.property

class MotorStrengthProperty : Property() {
    var strengthRange = intArrayOf(-100, 100, -100, 100, -100, 100)
}
