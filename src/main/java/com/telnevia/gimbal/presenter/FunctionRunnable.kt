/*
 * Wraps a Kotlin lambda as a Runnable that calls it on every run.
 */
package com.telnevia.gimbal.presenter

internal class FunctionRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        this.action()
    }
}
