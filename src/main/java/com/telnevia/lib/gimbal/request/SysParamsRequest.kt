/*
 * Base for system parameter requests: it adds paramId and narrows value to Int, defaulting to 0.
 */
package com.telnevia.lib.gimbal.request

import androidx.annotation.Keep

@Keep
abstract class SysParamsRequest @JvmOverloads constructor(
    requestId: Int,
    val paramId: Int,
    value: Int = 0
) : ParamsRequest(requestId, value)
