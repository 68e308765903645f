/*
 * Keeps one instance per process that, while enabled, sends the app's foreground state to the
 * gimbal through the module's push requester once a second. It skips ticks while the GimbalModule
 * singleton reports an updating updater.
 */
package com.telnevia.gimbal.model

import cn.wandersnail.commons.base.entity.AbstractTimer
import com.telnevia.basic.BaseApplication
import com.telnevia.gimbal.GimbalModule
import com.telnevia.lib.gimbal.data.AppStatus

class AppStatusPusher private constructor(private val module: GimbalModule) {
    private var pushing = false
    val status = AppStatus()
    private val timer = object : AbstractTimer(false) {
        override fun onTick() {
            // A skipped tick does not stop the timer, so pushing resumes on the first tick after
            // the update ends.
            if (GimbalModule.getInstance().hasUpdatingUpdater()) {
                return
            }
            status.setForeground(BaseApplication.getInstance().isAppActive())
            module.getPushRequester().pushAppStatus(status)
        }
    }

    fun setPushEnabled(pushing: Boolean) {
        val running = timer.isRunning
        if (pushing) {
            if (!running) {
                // The first push comes after 250 ms and then every 1000 ms; the running check
                // keeps repeated enabling from restarting the timer.
                timer.start(250, 1000)
            }
        } else {
            if (running) {
                timer.stop()
            }
        }
        this.pushing = pushing
    }

    val isPushing: Boolean
        get() = pushing

    companion object {
        @Volatile
        private var instance: AppStatusPusher? = null

        /**
         * Double-checked locking: the module argument is used only on the first call, and later
         * calls return the existing instance whatever module they pass.
         */
        fun getInstance(module: GimbalModule): AppStatusPusher {
            if (instance == null) {
                synchronized(AppStatusPusher::class.java) {
                    if (instance == null) {
                        instance = AppStatusPusher(module)
                    }
                }
            }
            return instance!!
        }
    }
}
