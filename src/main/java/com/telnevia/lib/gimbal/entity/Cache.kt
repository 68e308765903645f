/*
 * Holds the last known values reported by one GimbalDevice: system parameters keyed by request and
 * parameter id, user parameters keyed by parameter id, and firmware versions keyed by firmware
 * type value. It also keeps nullable fields for camera, time-lapse and device state. The three
 * updateCache overloads route incoming numeric or string values by id into these stores, and the
 * numeric overloads log each update they accept. Readers use the typed getters,
 * getFirmwareVersion, or getCell, which resolves a string name to a user parameter or to a field
 * by reflection. A null result means no value is cached.
 */
package com.telnevia.lib.gimbal.entity

import android.util.SparseArray
import android.util.SparseIntArray
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.data.DeviceInfo
import com.telnevia.lib.gimbal.data.GimbalState
import com.telnevia.lib.gimbal.transport.GimbalDevice
import java.util.Locale

class Cache(val device: GimbalDevice) : Cloneable {
    /**
     * Outer key is the request id and inner key the parameter id; setSysParam creates each inner
     * array on its first write.
     */
    private val sysParams = SparseArray<SparseIntArray>()
    private val userParams = SparseIntArray()
    private val firmwareVersions = SparseArray<FirmwareVersion>()

    /**
     * Int.MAX_VALUE marks absence, so an entry holding exactly that value is reported as null, the
     * same as a missing one.
     */
    fun getSysParam(requestId: Int, paramId: Int): Int? {
        val array = sysParams.get(requestId)
        return if (array != null && array.get(paramId, Int.MAX_VALUE) != Int.MAX_VALUE) {
            array.get(paramId)
        } else null
    }

    internal fun setSysParam(requestId: Int, paramId: Int, value: Int) {
        val array = sysParams.get(requestId)
        if (array == null) {
            val newArray = SparseIntArray()
            newArray.put(paramId, value)
            sysParams.put(requestId, newArray)
        } else {
            array.put(paramId, value)
        }
    }

    /**
     * Same sentinel rule as getSysParam: a missing id and a stored Int.MAX_VALUE both give null.
     */
    fun getUserParam(paramId: Int): Int? {
        val value = userParams.get(paramId, Int.MAX_VALUE)
        return if (value == Int.MAX_VALUE) null else value
    }

    internal fun setUserParam(paramId: Int, value: Int) {
        userParams.put(paramId, value)
    }


    var cameraType: Int? = null
    var cameraBrand: Int? = null
    var cameraModel: Int? = null
    var currentCamera: Int? = null
    var updateModes: UpdateModes? = null

    var cameraMode: Int? = null
    var shootingScene: Int? = null
    var timelapsePhotographyState: Int? = null

    var timelapsePhotographyCourseTotalPoints: Int? = null
    var timelapsePhotographyCourseCurrentPoint: Int? = null
    var timelapsePhotographyCourseAngleRange: Int? = null
    var timelapsePhotographyCourseCurrentAngle: Int? = null
    var timelapsePhotographyCoursePhysicsAngle: Int? = null

    var timelapsePhotographyPitchTotalPoints: Int? = null
    var timelapsePhotographyPitchCurrentPoint: Int? = null
    var timelapsePhotographyPitchAngleRange: Int? = null
    var timelapsePhotographyPitchCurrentAngle: Int? = null
    var timelapsePhotographyPitchPhysicsAngle: Int? = null

    var keyboardSupportCameraType: Int? = null
    var keyboardSupportCameraIds: SparseArray<IntArray>? = null

    var knobControlType: Int? = null

    var gimbalState: GimbalState? = null

    var customMotorStrengths: SparseArray<CustomMotorStrength>? = null

    var voltage: Int? = null
    var carryingCapacity: Int? = null
    var installationMethod: Int? = null

    var deviceName: String? = null
    var deviceInfo: DeviceInfo? = null

    /**
     * Set by updateCache for command 27, and read by getFirmwareVersion to choose the keyboard
     * entry.
     */
    var keyboardFirmwareType: Firmware.Type? = null // 当前连接的伴侣设备类型

    /**
     * Keyboard lookups use the stored keyboard type as the key when the device reports multiple
     * keyboard firmwares and that type is known. DUAL_CHIP_GIMBAL reads the GIMBAL entry, and
     * every other type uses its own value as the key.
     */
    fun getFirmwareVersion(firmwareType: Firmware.Type): FirmwareVersion? {
        val kbFwType = keyboardFirmwareType
        return if (firmwareType == Firmware.Type.KEYBOARD &&
            device.properties.firmwareProperty.isKeyboardMultiFirmware &&
            kbFwType != null
        ) {
            firmwareVersions.get(kbFwType.value)
        } else if (firmwareType == Firmware.Type.DUAL_CHIP_GIMBAL) {
            firmwareVersions.get(Firmware.Type.GIMBAL.value)
        } else {
            firmwareVersions.get(firmwareType.value)
        }
    }

    internal fun setFirmwareVersion(version: FirmwareVersion) {
        firmwareVersions.put(version.type.value, version) // 同类型固件直接覆盖
    }

    /**
     * Object.clone is shallow, so the copy shares the same SparseArray and SparseIntArray
     * instances, and writes through either cache affect both.
     */
    public override fun clone(): Cache = super.clone() as Cache

    /**
     * Returns the live store, not a copy.
     */
    internal fun getSysParams() = sysParams

    internal fun getUserParams() = userParams

    /**
     * Request ids 20, 25, 26 and 61 go to dedicated fields, and ids in the table go to user
     * parameters; for example, reqId 10 stores into user parameter 18. Any other id returns early
     * without logging.
     */
    internal fun updateCache(reqId: Int, value: Int) {
        // 请求 ID 对应的用户参数 ID，-1 表示不作为用户参数缓存
        val cachedParamId = when (reqId) {
            1 -> 7
            2 -> 8
            3 -> 9
            4 -> 10
            5 -> 11
            6 -> 12
            7 -> 13
            8 -> 14
            9 -> 15
            10 -> 18
            11 -> 19
            12 -> 16
            13 -> 17
            14 -> 20
            15 -> 21
            27 -> 23
            81 -> 36
            96 -> 37
            97 -> 38
            98 -> 39

            else -> -1
        }
        when (reqId) {
            20 -> setFirmwareVersion(FirmwareVersion(Firmware.Type.GIMBAL, value))
            25 -> installationMethod = value
            26 -> voltage = value
            61 -> shootingScene = value
            else -> if (cachedParamId != -1) setUserParam(cachedParamId, value) else return
        }
        Gimbal.instance.logger.log(
            3,
            String.format(Locale.US, "更新缓存： reqRespId = %d, value = %d", reqId, value)
        )
    }

    internal fun updateCache(cmdId: Int, paramId: Int, value: Int) {
        // Unknown command ids return before the log call.
        when (cmdId) {
            25 -> setFirmwareVersion(FirmwareVersion(Firmware.Type.BLUETOOTH, value))
            27 -> {
                // Subtracts 2 from value: value 4 gives camera type 2, and values outside 3..5
                // leave the type unchanged. keyboardFirmwareType is parsed from the raw value in
                // every case.
                when (value - 2) {
                    1, 2, 3 -> keyboardSupportCameraType = value - 2
                }
                keyboardFirmwareType = Firmware.parseType(value)
            }
            // Parameter ids not listed here store nothing but still reach the log below.
            31 -> {
                when (paramId) {
                    7 -> voltage = value
                    102 -> installationMethod = value
                    127 -> setFirmwareVersion(FirmwareVersion(Firmware.Type.GIMBAL, value))
                }
            }
            // Command 32 carries the user parameter id directly, unlike the remapped request ids
            // in the two-argument overload.
            32 -> setUserParam(paramId, value)
            48 -> shootingScene = value
            57 -> carryingCapacity = value
            else -> return
        }
        val log = String.format(
            Locale.US,
            "更新缓存： cmdId = %d, paramId = %d, value = %d",
            cmdId,
            paramId,
            value
        )
        Gimbal.instance.logger.log(3, log)
    }

    /**
     * Only response 17 is cached; other string responses are ignored and nothing is logged.
     */
    internal fun updateCache(respId: Int, value: String) {
        when (respId) {
            17 -> deviceName = value
        }
    }

    /**
     * Removes the prefix and parses the rest as an id, so "userParam#18" reads user parameter 18,
     * and a non-numeric remainder yields null. Other names are matched against this class's
     * declared fields by reflection; any exception is swallowed, and an unmatched name returns
     * null. The cast to T is unchecked, so a wrong T fails only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getCell(name: String): T? {
        if (name.startsWith(USER_PARAM_CACHE_NAME_PREFIX)) {
            return name.replace(USER_PARAM_CACHE_NAME_PREFIX, "").toIntOrNull()?.let { getUserParam(it) } as? T?
        }
        try {
            for (field in this::class.java.declaredFields) {
                field.isAccessible = true
                val fieldName = field.name
                if (fieldName == name) {
                    val cell = field.get(this)
                    return cell as T?
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * getUserParamCacheName builds the names that getCell recognizes as user parameters.
     */
    companion object {
        /**
         * 用户参数相关接口缓存名称前缀
         */
        const val USER_PARAM_CACHE_NAME_PREFIX = "userParam#"

        /**
         * 获取用户参数相关接口的缓存字段名称
         */
        fun getUserParamCacheName(paramId: Int) = USER_PARAM_CACHE_NAME_PREFIX + paramId
    }

}
