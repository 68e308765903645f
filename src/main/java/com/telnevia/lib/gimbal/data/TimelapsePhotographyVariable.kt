/*
 * Ten mutable counters that all start at zero, so one instance can be updated field by field as
 * values arrive.
 */
package com.telnevia.lib.gimbal.data

/**
 * 延时摄影过程中推送的变量
 */
class TimelapsePhotographyVariable {
    var courseCurrentPoint = 0
    var pitchCurrentPoint = 0
    var courseCurrentAngle = 0
    var pitchCurrentAngle = 0
    var coursePhysicsAngle = 0
    var pitchPhysicsAngle = 0
    var courseRemainTime = 0
    var pitchRemainTime = 0
    var photosTaken = 0
    var photosTotal = 0
}
