package com.telnevia.gimbal.model

/**
 * A model that its owner creates and destroys along with itself.
 */
interface SimpleLifecycle {
    fun onCreate()

    fun onDestroy()
}
