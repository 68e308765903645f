/*
 * Reads and writes per-index custom motor strengths through parameter 43. The results are cached
 * as a sparse array keyed by index, and the cache counts as filled only when every index this
 * class requests is present.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import android.util.SparseArray
import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.data.CustomMotorStrength
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice

class CustomMotorStrengthRequester(device: GimbalDevice) :
    BaseExtensionRequester<SparseArray<CustomMotorStrength>, CustomMotorStrength>(device) {

    override fun addSetRequests(
        builder: GeneralParamsRequesterBuilder,
        data: CustomMotorStrength
    ) {
        // Sends a new copy built from the passed strength's index, course, pitch and roll.
        builder.addRequest(
            SetRequest(
                43,
                CustomMotorStrength(data.index, data.course, data.pitch, data.roll)
            )
        )
    }

    override fun addGetRequests(builder: GeneralParamsRequesterBuilder) {
        // Queues four reads of parameter 43, for indices -1, 50, 51 and 52. hasCache checks
        // exactly these keys.
        builder.addRequest(GetRequest(43, -1))
        builder.addRequest(GetRequest(43, 50))
        builder.addRequest(GetRequest(43, 51))
        builder.addRequest(GetRequest(43, 52))
    }

    override fun createParams(): SparseArray<CustomMotorStrength> {
        // The non-null assertion holds only when hasCache was true.
        return Gimbal.instance.getRealCache(device).customMotorStrengths!!
    }

    override fun hasCache(): Boolean {
        val cache = Gimbal.instance.getRealCache(device)
        return if (cache.customMotorStrengths == null) {
            false
        } else {
            val strengths = cache.customMotorStrengths!!
            // If even one of the four indices is missing, the cache counts as empty, so get sends
            // the full set of requests again.
            strengths[-1] != null
                    && strengths[50] != null
                    && strengths[51] != null
                    && strengths[52] != null
        }
    }
}
