/*
 * Rejects any gimbal log message containing one of seven fixed hex byte sequences and accepts all
 * other messages; it is installed as the logger filter only in debug runs.
 */
package com.telnevia.gimbal

import com.telnevia.lib.gimbal.util.LogFilter

object CommandLogFilter : LogFilter {
    override fun accept(level: Int, msg: String)
            = !(msg.contains("A5 5A 00 FF 1E")
                    || msg.contains("A5 5A 03 99")
                    || msg.contains("A5 5A 03 10")
                    || msg.contains("A5 5A 00 10")
                    || msg.contains("A5 5A 02 FF 28")
                    || msg.contains("A5 5A 00 FF 28")
                    || msg.contains("A5 5A 01 FF 28"))
}
