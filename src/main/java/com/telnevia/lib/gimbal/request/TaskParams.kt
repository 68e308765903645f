package com.telnevia.lib.gimbal.request

import com.telnevia.lib.gimbal.transport.GimbalDevice

data class TaskParams @JvmOverloads constructor(
    val tag: String?,
    val device: GimbalDevice,
    val requestId: Int,
    var subId: Int = 0,
    val priority: Int = 0,
    var isResendWhenTimeout: Boolean = true,
) {

    // Extra values attached to the task; not part of equals/hashCode.
    val extras = hashMapOf<String, Any>()
}
