/*
 * A read request for a system parameter id, whose value is fixed at 0.
 */
package com.telnevia.lib.gimbal.request

import androidx.annotation.Keep

@Keep
class SysParamGetRequest(
    requestId: Int,
    paramId: Int
) : SysParamsRequest(requestId, paramId, 0) {
    override val isSet: Boolean
        get() = false
}
