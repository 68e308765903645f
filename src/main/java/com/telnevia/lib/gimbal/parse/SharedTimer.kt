/*
 * Runs one periodic timer for several named users. addUser starts it, and removeUser stops it when
 * the last user leaves. Each tick passes this SharedTimer to onTick.
 */
package com.telnevia.lib.gimbal.parse

import cn.wandersnail.commons.base.entity.AbstractTimer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 可共用的定时器
 */
class SharedTimer(private val delayMillis: Long, private val periodMillis: Long, private val onTick: (SharedTimer) -> Unit) {
    private val users = CopyOnWriteArrayList<String>()
    private val timer = object : AbstractTimer(false) {
        override fun onTick() {
            onTick.invoke(this@SharedTimer)
        }
    }

    fun addUser(user: String) {
        synchronized(users) {
            // A duplicate name returns early and does not call start again.
            if (users.contains(user)) return
            users.add(user)
        }
        // start is called for every new user, even when the timer is already running.
        timer.start(delayMillis, periodMillis)
    }

    fun removeUser(user: String) {
        synchronized(users) {
            users.remove(user)
            if (users.isEmpty()) {
                timer.stop()
            }
        }
    }
}
