/*
 * Wraps a Kotlin lambda as a Runnable and discards its return value.
 */
package com.telnevia.gimbal.ui.activity

internal class InvokeFunctionRunnable(private val action: () -> Any) : Runnable {
    override fun run() {
        action.invoke()
    }
}
