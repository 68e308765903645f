/*
 * Declares a follow-mode model whose mode is read and written as a property, with set results,
 * mode changes and gimbal state reported through one callback.
 */
package com.telnevia.gimbal.model

import com.telnevia.lib.gimbal.data.GimbalState

interface FollowModeModel : SimpleLifecycle{
    var mode: Int
    fun setCallback(callback: FollowModeCallback)
    interface FollowModeCallback{
        fun onModeSetResult(result: Boolean)
        fun onModeChange(mode: Int)
        fun onGimbaleState(state: GimbalState)
    }
}
