package com.telnevia.gimbalCamera.model.cameraconfigs

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import java.lang.reflect.Modifier

/**
 * The characteristics of one camera of the phone: each key of the SDK that the camera has a value
 * for, with its value as text.
 */
class CameraConfigController(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var characteristics: CameraCharacteristics? = null

    /**
     * The keys of the loaded camera; none before [load].
     */
    var availableKeys: List<CameraCharacteristics.Key<*>> = emptyList()
        private set

    /**
     * Loads the camera with this id; throws when the phone has no such camera.
     */
    fun load(cameraId: Int) {
        val loaded = manager.getCameraCharacteristics(cameraId.toString())
        characteristics = loaded
        availableKeys = CameraCharacteristics::class.java.fields
            .filter { Modifier.isStatic(it.modifiers) && it.type == CameraCharacteristics.Key::class.java }
            .map { it.get(null) as CameraCharacteristics.Key<*> }
            .filter { loaded.get(it) != null }
    }

    fun getValue(key: CameraCharacteristics.Key<*>): String {
        return when (val value = characteristics?.get(key)) {
            is IntArray -> value.contentToString()
            is FloatArray -> value.contentToString()
            is BooleanArray -> value.contentToString()
            is ByteArray -> value.contentToString()
            is LongArray -> value.contentToString()
            is DoubleArray -> value.contentToString()
            is Array<*> -> value.contentDeepToString()
            else -> value.toString()
        }
    }
}
