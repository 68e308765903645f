/*
 * Reports that an operation succeeded, or the error, possibly null, it failed with.
 */
package com.telnevia.data.callback

interface OperateCallback {
    fun onSuccess()

    fun onError(t: Throwable?)
}
