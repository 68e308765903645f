package com.telnevia.basic.model

/**
 * Closes a dialog on its own while enabled, e.g. when the device it shows goes away.
 */
interface AutoDismissController {
    fun enable()

    fun disable()
}
