/*
 * Observer contract for command replies; ObserverRegistry removes it once onResponse returns true
 * and isSingleTime is true.
 */
package com.telnevia.lib.gimbal.event

import androidx.annotation.Keep

import cn.wandersnail.commons.observer.Observer

@Keep
interface RequestObserver : Observer {
    /**
     * 是否是单次回调，处理响应后自动移除该观察者
     */
    fun isSingleTime(): Boolean

    /**
     * 指令回复回调
     *
     * @param event 响应事件
     * @return 是否已处理；已处理且为单次回调时，将自动移除
     */
    fun onResponse(event: ResponseEvent): Boolean
}
