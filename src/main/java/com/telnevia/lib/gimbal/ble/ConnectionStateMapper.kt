/*
 * Maps EasyBLE connection states to status codes: disconnected 3, services discovered 2, released
 * 4, all others 1.
 */
package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.ConnectionState

object ConnectionStateMapper {
    fun toStatusCode(state: ConnectionState): Int {
        return when (state) {
            ConnectionState.DISCONNECTED -> 3
            ConnectionState.SERVICE_DISCOVERED -> 2
            ConnectionState.RELEASED -> 4
            else -> 1
        }
    }
}
