/*
 * Property with a legacy flag and two nested photo-timing sub-properties.
 */
package com.telnevia.lib.gimbal.property

class AutoRotationProperty : Property() {
    /**
     * 是否为协议0、1的旧方式
     */
    var legacy = false
    val timingTakePhoto = Property()
    val takePhotoWaitDuration = Property()
}
