package com.telnevia.lib.gimbal.property

import androidx.annotation.Keep

@Keep
class PropertiesHolder {
    var version = 0
    var default = true
    var propertiesMap: Map<String, Properties> = HashMap()
}
