/*
 * Reads and writes the shooting scene as one user parameter whose name comes from a string
 * resource. The whole ShootingScene object is stored as that parameter's value.
 */
package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.R
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.extensions.request.OnSetCallback
import com.telnevia.lib.gimbal.transport.GimbalDevice

class ShootingSceneRequester(device: GimbalDevice) :
    UserParamRequester<ShootingScene, ShootingScene>(device) {

    override fun getParamNames(): List<String> {
        return listOf(context.getString(R.string.gcn_shootingScene))
    }

    override fun set(data: ShootingScene, callback: OnSetCallback?) {
        val newData = hashMapOf<String, Any>(context.getString(R.string.gcn_shootingScene) to data)
        requester.set(newData, callback)
    }

    override fun createParams(): ShootingScene {
        // Takes the value from the params requester's map and casts it to ShootingScene. A missing
        // value, or a value of another type, throws.
        return requester.createParams()[context.getString(R.string.gcn_shootingScene)] as ShootingScene
    }
}
