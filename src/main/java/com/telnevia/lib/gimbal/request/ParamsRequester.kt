/*
 * Runs a built batch of parameter requests as gets or sets.
 */
package com.telnevia.lib.gimbal.request

/**
 * 参数请求器，由构建器构建
 */
interface ParamsRequester {
    fun execGet()

    fun execSet()
}
