/*
 * Tracks a local and a remote version string per firmware type, keyed by the type's value in a
 * SparseArray. setLocal and setRemote fill one side each, and hasUpdate reports whether any stored
 * pair lags behind.
 */
package com.telnevia.gimbal.model.entity

import android.util.SparseArray

import cn.wandersnail.commons.util.VersionUtils

import com.telnevia.lib.gimbal.entity.Firmware

class FirmwareVersions {

    class FirmwareVersionPair @JvmOverloads constructor(var local: String = "", var remote: String = "") {
        /**
         * A pair missing either side counts as up to date, so no update is reported until both
         * versions are known.
         */
        val isUpToDate: Boolean
            get() = local.isEmpty() || remote.isEmpty() || VersionUtils.compare(local, remote, true) >= 0
    }

    private val versions = SparseArray<FirmwareVersionPair>()

    private fun updateVersions(type: Firmware.Type, local: String?, remote: String?) {
        // A null side leaves the stored value unchanged, so calling setLocal then setRemote builds
        // one full pair.
        var pair = versions[type.value]
        if (pair == null) {
            pair = FirmwareVersionPair(local ?: "", remote ?: "")
            versions.put(type.value, pair)
        }
        if (local != null) pair.local = local
        if (remote != null) pair.remote = remote
    }

    fun getVersions(type: Firmware.Type): FirmwareVersionPair? {
        // The dual-chip gimbal has no entry of its own here and reads the plain gimbal's pair.
        return if (type == Firmware.Type.DUAL_CHIP_GIMBAL) {
            versions[Firmware.Type.GIMBAL.value]
        } else versions[type.value]
    }

    fun clear() {
        versions.clear()
    }

    fun setLocal(type: Firmware.Type, local: String) {
        updateVersions(type, local, null)
    }

    fun setRemote(type: Firmware.Type, remote: String) {
        updateVersions(type, null, remote)
    }

    fun hasUpdate(): Boolean {
        for (i in 0 until versions.size()) {
            if (!versions.valueAt(i).isUpToDate) {
                return true
            }
        }
        return false
    }
}
