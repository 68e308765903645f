package com.telnevia.lib.gimbal.parse

import cn.wandersnail.commons.base.entity.AbstractTimer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 可共用的定时器
 */
class UsernameTimer(private val delayMillis: Long, private val periodMillis: Long, private val onTick: (UsernameTimer) -> Unit) {
    private val users = CopyOnWriteArrayList<String>()
    private val timer = object : AbstractTimer(false) {
        override fun onTick() {
            onTick.invoke(this@UsernameTimer)
        }
    }

    /**
     * Duplicate names are ignored. The timer is started again for each new user.
     */
    fun addUser(username: String) {
        synchronized(users) {
            if (users.contains(username)) return
            users.add(username)
        }
        timer.start(delayMillis, periodMillis)
    }

    fun removeUser(username: String) {
        synchronized(users) {
            users.remove(username)
            // The timer stops once no user is left, including after removing a name that was never
            // added.
            if (users.isEmpty()) {
                timer.stop()
            }
        }
    }
}
