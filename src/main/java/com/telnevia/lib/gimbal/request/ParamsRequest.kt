/*
 * Base of all parameter requests: it carries the id and value, and subclasses fix isSet.
 */
package com.telnevia.lib.gimbal.request

import androidx.annotation.Keep

@Keep
abstract class ParamsRequest @JvmOverloads constructor(
    val requestId: Int,
    val value: Any = Any()
) {
    abstract val isSet: Boolean
}
