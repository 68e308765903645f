/*
 * A write request: it holds an id and an optional value, and isSet is true.
 */
package com.telnevia.lib.gimbal.request

import androidx.annotation.Keep

@Keep
class SetRequest @JvmOverloads constructor(
    requestId: Int,
    value: Any = Any()
) : ParamsRequest(requestId, value) {
    override val isSet: Boolean
        get() = true
}
