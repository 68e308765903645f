/*
 * Camera id and name plus minimum version strings, empty by default.
 */
package com.telnevia.lib.gimbal.entity

import androidx.annotation.Keep

@Keep
data class CameraInfo(val cameraId: Int, val name: String) {
    var minGimbalVersion = ""
    var minKeyboardVersion = ""
    var minBluetoothVersion = ""
}
