/*
 * A write request for a system parameter id with an integer value, and isSet is true.
 */
package com.telnevia.lib.gimbal.request

import androidx.annotation.Keep

@Keep
class SysParamSetRequest(
    requestId: Int,
    paramId: Int,
    value: Int
) : SysParamsRequest(requestId, paramId, value) {
    override val isSet: Boolean
        get() = true
}
