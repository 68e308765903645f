/*
 * Reports whether a set request succeeded, or gives its failure message.
 */
package com.telnevia.lib.gimbal.extensions.request

interface OnSetCallback {
    fun onSuccess()

    fun onFail(msg: String)
}
