package com.telnevia.gimbal.model

import androidx.fragment.app.FragmentActivity

/**
 * Watches the gimbal's events for as long as the given activity lives.
 */
interface IGimbalEventListener {
    fun listen(activity: FragmentActivity)
}
