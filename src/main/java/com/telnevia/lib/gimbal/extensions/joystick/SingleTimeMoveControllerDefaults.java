/*
 * Supplies an empty static setIgnoreAngle body that takes the controller as an explicit first
 * argument, so calling it leaves all three arguments untouched.
 */
package com.telnevia.lib.gimbal.extensions.joystick;

public final class SingleTimeMoveControllerDefaults {
    public static void setIgnoreAngle(SingleTimeMoveController thiz, int pitchIgnoreAngle, int courseIgnoreAngle) {
    }
}
