/*
 * Base class for stream splitters. Subclasses turn raw bytes from parseBytes into results or error
 * texts and pass them to the optional callback. If no callback is set, both are dropped.
 */
package com.telnevia.lib.gimbal.parse

import com.telnevia.lib.gimbal.Gimbal

/**
 * 分包器
 */
abstract class Splitter<T>(protected val gimbal: Gimbal) {
    var callback: SplitterCallback<T>? = null

    fun dispatchSuccess(cmd: T) {
        callback?.onSuccess(cmd)
    }

    fun dispatchError(error: String) {
        callback?.onError(error)
    }

    abstract fun parseBytes(bytes: ByteArray)

    /**
     * 数据回调
     */
    interface SplitterCallback<T> {
        fun onSuccess(cmd: T)
        fun onError(error: String)
    }
}
