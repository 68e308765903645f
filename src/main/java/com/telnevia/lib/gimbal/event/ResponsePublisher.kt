/*
 * Forwards each response event to a wrapped Observable as a reflective call description.
 * notifyResponse wraps the event in a MethodInfo that names onResponse, and takes the parameter
 * type from the event's runtime class. ObserverRegistry.dispatchResponse calls it on the caller's
 * thread before posting its own main-thread dispatch.
 */
package com.telnevia.lib.gimbal.event

import cn.wandersnail.commons.observer.Observable
import cn.wandersnail.commons.poster.MethodInfo

class ResponsePublisher(private val observable: Observable) {
    private fun buildParameter(c: Class<*>, o: Any): MethodInfo.Parameter {
        return MethodInfo.Parameter(c, o)
    }

    /**
     * ResponseEvent is final, so its runtime class is exactly ResponseEvent, which is the
     * parameter type of onResponse(event: ResponseEvent).
     */
    private fun createParameter(o: Any): MethodInfo.Parameter {
        return MethodInfo.Parameter(o.javaClass, o)
    }

    // 基本类型包装对象按其基本类型构造参数
    private fun inferParameter(o: Any): MethodInfo.Parameter {
        return if (Int::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Int::class.javaPrimitiveType!!, o)
        } else if (Long::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Long::class.javaPrimitiveType!!, o)
        } else if (Char::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Char::class.javaPrimitiveType!!, o)
        } else if (Byte::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Byte::class.javaPrimitiveType!!, o)
        } else if (Short::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Short::class.javaPrimitiveType!!, o)
        } else if (Float::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Float::class.javaPrimitiveType!!, o)
        } else if (Double::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Double::class.javaPrimitiveType!!, o)
        } else if (Boolean::class.javaPrimitiveType?.isAssignableFrom(o::class.java) == true) {
            MethodInfo.Parameter(Boolean::class.javaPrimitiveType!!, o)
        } else {
            MethodInfo.Parameter(o::class.java, o)
        }
    }

    fun notifyResponse(event: ResponseEvent) {
        // The target method is given by the name string and the parameter class, so both must keep
        // matching the observers' onResponse signature.
        observable.notifyObservers(MethodInfo("onResponse", createParameter(event)))
    }
}
