/*
 * Turns raw sensor angles from OrientationEventListener into one of four screen rotations and
 * reports changes through the subclass's onRotationChanged. The listener updates currentRotation
 * only when the angle lies within 30 degrees of a right angle and differs from the stored value.
 * It then reports the change at once, or, when autoRotate is false, debounces it through
 * pendingUpdate on the main-thread handler. startListening and stopListening switch the sensor and
 * the listening flag that gates the debounced reports.
 */
package com.telnevia.basic.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener

/**
 * 屏幕方向改变监听，通过方向传感器判断
 * @param context 上下文
 */
abstract class ScreenOrientationMonitor(context: Context) {
    /**
     * Gates pendingUpdate, so a delayed report still queued after stopListening is dropped.
     */
    private var listening = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * When false, changes are delayed by 700 ms and only the last one in a burst is reported.
     */
    var autoRotate = true
    var currentRotation: Int = 0
        private set

    /**
     * 屏幕方向改变的时候回调
     */
    abstract fun onRotationChanged(rotation: Int)

    private val orientationListener: OrientationEventListener =
        object : OrientationEventListener(context.applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, for example when the device
                // lies flat, and it leaves the current rotation unchanged.
                if (orientation == -1) return
                // Sensor angle and reported rotation run in opposite directions: about 90 maps to
                // 270 and about 270 maps to 90, while 0 and 180 map to themselves. Angles in the
                // gaps, such as 45, reach the final return, so the last rotation is kept until a
                // new sector is clearly entered.
                if (orientation >= 330 || orientation <= 30) { //0度附近的范围
                    if (currentRotation != 0) {
                        currentRotation = 0
                    } else {
                        // A repeated angle in the same sector returns early, so onRotationChanged
                        // fires only when the rotation actually changes.
                        return
                    }
                } else if (90 - 30 <= orientation && orientation <= 90 + 30) {//90度附近的范围
                    if (currentRotation != 270) {
                        currentRotation = 270
                    } else {
                        return
                    }
                } else if (180 - 30 <= orientation && orientation <= 180 + 30) {//180度附近的范围
                    if (currentRotation != 180) {
                        currentRotation = 180
                    } else {
                        return
                    }
                } else if (270 - 30 <= orientation && orientation <= 270 + 30) {//270度附近的范围
                    if (currentRotation != 90) {
                        currentRotation = 90
                    } else {
                        return
                    }
                } else {
                    return
                }
                if (autoRotate) {
                    onRotationChanged(currentRotation)
                } else {
                    // Removing first restarts the 700 ms delay. For example, changes at 0 ms and
                    // 400 ms give one report at 1100 ms with the latest rotation.
                    handler.removeCallbacks(pendingUpdate)
                    handler.postDelayed(pendingUpdate, 700)
                }
            }
        }
    private val pendingUpdate = Runnable {
        if (listening) {
            onRotationChanged(currentRotation)
        }
    }

    fun startListening() {
        // A device without a usable sensor leaves listening false and never gets any callbacks.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable()
            listening = true
        }
    }

    fun stopListening() {
        orientationListener.disable()
        listening = false
    }
}
