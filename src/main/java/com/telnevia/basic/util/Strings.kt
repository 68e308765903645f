package com.telnevia.basic.util

import com.telnevia.basic.debug.DeviceUtils

/**
 * The string of this resource id, in the application's locale.
 */
fun Int.getString(): String = DeviceUtils.getString(this)
