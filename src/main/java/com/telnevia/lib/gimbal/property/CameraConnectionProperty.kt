/*
 * Property listing camera brands; isSupported ignores the base check and depends only on this
 * list.
 */
package com.telnevia.lib.gimbal.property

import com.telnevia.lib.gimbal.entity.CameraBrand

class CameraConnectionProperty : Property() {
    val cameraInfos: MutableList<CameraBrand> = ArrayList()

    /**
     * 至少列出一个相机品牌时支持
     */
    override fun isSupported(): Boolean {
        return cameraInfos.isNotEmpty()
    }
}
