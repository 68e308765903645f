package com.telnevia.lib.gimbal.entity

import androidx.annotation.Keep

/**
 * 相机品牌及其支持的相机
 * @param id 品牌ID
 */
@Keep
class CameraBrand(val id: Int) {
    /**
     * 品牌对应的手柄固件类型，0为未指定
     */
    var firmwareType = 0
    val cameras: MutableList<CameraInfo> = ArrayList()
}
