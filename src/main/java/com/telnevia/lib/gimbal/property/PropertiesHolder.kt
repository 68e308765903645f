/*
 * Bundles a version number, a default flag and properties keyed by string.
 */
package com.telnevia.lib.gimbal.property

import androidx.annotation.Keep

@Keep
class PropertiesHolder {
    var version = 0
    var isDefault = true
    var propertiesMap: MutableMap<String, Properties> = HashMap()
}
