package com.telnevia.lib.gimbal.extensions.request.impl

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.R
import com.telnevia.lib.gimbal.data.ShootingScene
import com.telnevia.lib.gimbal.entity.Cache
import com.telnevia.lib.gimbal.entity.Firmware
import com.telnevia.lib.gimbal.request.GeneralParamsRequesterBuilder
import com.telnevia.lib.gimbal.request.GetRequest
import com.telnevia.lib.gimbal.request.SetRequest
import com.telnevia.lib.gimbal.transport.GimbalDevice

/**
 * Gets and sets cache cells by name: "userParam#<id>" names, or Cache field names as the gcn_*
 * strings give them. Each name maps to the request id whose reply fills that cell. The map passed
 * to get holds only the cells that are cached; the shooting scene cell is handed out as a
 * ShootingScene and the keyboard firmware type as its Int value.
 */
class ParamsRequester(device: GimbalDevice, private val cacheNames: List<String>) :
    BaseExtensionRequester<Map<String, Any>, Map<String, Any>>(device) {

    private fun requestIdOf(name: String): Int {
        if (name.startsWith(Cache.USER_PARAM_CACHE_NAME_PREFIX)) {
            // The inverse of the request id to user parameter id mapping of the param requesters.
            return when (name.removePrefix(Cache.USER_PARAM_CACHE_NAME_PREFIX).toIntOrNull()) {
                7 -> 1
                8 -> 2
                9 -> 3
                10 -> 4
                11 -> 5
                12 -> 6
                13 -> 7
                14 -> 8
                15 -> 9
                18 -> 10
                19 -> 11
                16 -> 12
                17 -> 13
                20 -> 14
                21 -> 15
                23 -> 27
                22 -> 52
                35 -> 53
                36 -> 81
                37 -> 96
                38 -> 97
                39 -> 98
                40 -> 101
                else -> -1
            }
        }
        return when (name) {
            context.getString(R.string.gcn_shootingScene) -> 61
            context.getString(R.string.gcn_installationMethod) -> 25
            context.getString(R.string.gcn_keyboardFirmwareType) -> 58
            else -> -1
        }
    }

    override fun addGetRequests(builder: GeneralParamsRequesterBuilder) {
        cacheNames.forEach { builder.addRequest(GetRequest(requestIdOf(it))) }
    }

    override fun addSetRequests(builder: GeneralParamsRequesterBuilder, data: Map<String, Any>) {
        data.forEach { (name, value) ->
            builder.addRequest(SetRequest(requestIdOf(name), if (value is ShootingScene) value.mode else value))
        }
    }

    override fun createParams(): Map<String, Any> {
        val cache = Gimbal.instance.getRealCache(device)
        val params = HashMap<String, Any>()
        cacheNames.forEach { name ->
            when (val cell = cache.getCell<Any>(name)) {
                null -> {}
                is Firmware.Type -> params[name] = cell.value
                else -> params[name] = if (name == context.getString(R.string.gcn_shootingScene)) {
                    ShootingScene(cell as Int).apply {
                        isSupportCustomMode = device.isPropertySupported(device.properties.shootingSceneProperty.custom)
                    }
                } else {
                    cell
                }
            }
        }
        return params
    }

    override fun hasCache(): Boolean {
        val cache = Gimbal.instance.getRealCache(device)
        return cacheNames.all { cache.getCell<Any>(it) != null }
    }
}
