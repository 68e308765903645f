/*
 * Turns EasyBLE write callbacks into a BoolCallback result: true when the characteristic write
 * completes and false when the request fails. The same event, with its arguments, is then passed
 * on to Gimbal's observers under the EasyBLE method name.
 */
package com.telnevia.lib.gimbal.ble

import cn.wandersnail.ble.Request
import cn.wandersnail.ble.callback.WriteCharacteristicCallback
import cn.wandersnail.commons.poster.MethodInfo

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.callback.BoolCallback

class WriteCallbackAdapter internal constructor(private val callback: BoolCallback) : WriteCharacteristicCallback {

    override fun onCharacteristicWrite(request: Request, value: ByteArray) {
        // The caller's callback runs first, and only then are the observers notified.
        callback.onCall(true)
        Gimbal.instance.notifyObservers(MethodInfo("onCharacteristicWrite",
            MethodInfo.Parameter(Request::class.java, request), MethodInfo.Parameter(
                ByteArray::class.java, value)))
    }

    override fun onRequestFailed(request: Request, failType: Int, value: Any?) {
        callback.onCall(false)
        Gimbal.instance.notifyObservers(MethodInfo("onRequestFailed",
            MethodInfo.Parameter(Request::class.java, request),
            MethodInfo.Parameter(Int::class.javaPrimitiveType!!, failType),
            MethodInfo.Parameter(Any::class.java, value)))
    }
}
