/*
 * Implementations see each line's integer level together with its text.
 */
package com.telnevia.lib.gimbal.util

/**
 * 日志过滤器，返回false的日志不输出
 */
interface LogFilter {
    fun accept(level: Int, msg: String): Boolean
}
