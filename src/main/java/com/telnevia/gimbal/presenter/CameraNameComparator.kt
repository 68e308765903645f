/*
 * Orders CameraInfo entries by name using Kotlin's compareValues.
 */
package com.telnevia.gimbal.presenter

import com.telnevia.lib.gimbal.entity.CameraInfo

class CameraNameComparator : Comparator<CameraInfo> {
    override fun compare(o1: CameraInfo, o2: CameraInfo) = compareValues(o1.name, o2.name)
}
