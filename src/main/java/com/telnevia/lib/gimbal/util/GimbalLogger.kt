/*
 * Sends log lines to logcat under a fixed tag and forwards every line to an optional listener.
 * Printing needs isEnabled and, when one is set, acceptance by logFilter. The listener is called
 * even when logging is disabled or the filter rejects the line.
 */
package com.telnevia.lib.gimbal.util

import android.util.Log

import androidx.annotation.Keep

/**
 * 日志输出
 */
@Keep
open class GimbalLogger(val tag: String) {
    var logFilter: LogFilter? = null
    var isEnabled = false
    var listener: Listener? = null

    open fun log(priority: Int, msg: String, prefix: String = "") {
        val newPrefix = if (prefix.isEmpty()) "" else "$prefix - "
        if (isEnabled) {
            val filter = logFilter
            if (filter == null || filter.accept(priority, msg)) {
                Log.println(priority, tag, newPrefix + msg)
            }
        }
        listener?.onLog(priority, newPrefix + msg)
    }

    open fun log(priority: Int, msg: String?, th: Throwable, prefix: String = "") {
        val newPrefix = if (prefix.isEmpty()) "" else "$prefix - "
        if (msg != null) {
            // Calls the two-argument overload with the prefix already folded into the message and
            // the stack trace after a newline. Subclass overrides of that overload therefore see
            // these calls too.
            log(priority, newPrefix + msg + '\n' + Log.getStackTraceString(th))
        } else {
            log(priority, newPrefix + Log.getStackTraceString(th))
        }
    }

    interface Listener {
        fun onLog(priority: Int, msg: String)
    }
}
