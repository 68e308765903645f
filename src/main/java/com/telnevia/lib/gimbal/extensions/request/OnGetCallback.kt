/*
 * Reports fetched data or a failure message; contravariant in T.
 */
package com.telnevia.lib.gimbal.extensions.request

interface OnGetCallback<in T> {
    fun onSuccess(data: T)

    fun onFail(msg: String)
}
