/*
 * Declares the observer type for gimbal response events: an implementer receives a ResponseEvent
 * through onResponse and is also an Observer from the commons library.
 */
package com.telnevia.lib.gimbal.event;

import androidx.annotation.NonNull;

import cn.wandersnail.commons.observer.Observer;

public interface GimbalEventObserver extends Observer {
    /**
     * 观察者方法，响应事件
     *
     * @param responseListener 响应事件
     */
    void onResponse(@NonNull ResponseEvent responseListener);
}
