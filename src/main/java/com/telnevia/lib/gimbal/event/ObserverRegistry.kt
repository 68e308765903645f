/*
 * Keeps a weakly held list of observers with no duplicates and fans gimbal events out to them.
 * Each dispatch first copies the live observers under the list lock, dropping cleared references,
 * and then calls them outside the lock. Response events also go to the ResponsePublisher and reach
 * observers on the main thread, where single-time RequestObservers remove themselves. Connection
 * and data events run synchronously on the caller's thread and reach only InternalObservers.
 */
package com.telnevia.lib.gimbal.event

import cn.wandersnail.commons.observer.Observer
import cn.wandersnail.commons.poster.ThreadMode

import com.telnevia.lib.gimbal.Gimbal
import com.telnevia.lib.gimbal.transport.GimbalDevice

import java.lang.ref.WeakReference

internal class ObserverRegistry {
    /**
     * Held weakly, so registering does not keep an observer alive; the list itself is also the
     * lock for every access.
     */
    private val observers = ArrayList<WeakReference<Observer>>()

    /**
     * Copying lets callbacks call unregisterObserver, as dispatchResponse does, without changing
     * the list mid-iteration or holding the lock during observer code.
     */
    private fun snapshotObservers(): List<Observer> {
        val result = ArrayList<Observer>()
        synchronized(observers) {
            val iterator = observers.iterator()
            while (iterator.hasNext()) {
                val observer = iterator.next().get()
                if (observer == null) {
                    iterator.remove()
                } else {
                    result += observer
                }
            }
        }
        return result
    }

    fun clear() {
        synchronized(observers) {
            observers.clear()
        }
    }

    /**
     * Compares the dereferenced observer with equals, so registering the same observer twice
     * leaves one entry.
     */
    fun registerObserver(observer: Observer) {
        synchronized(observers) {
            for (ref in observers) {
                if (ref.get() == observer) {
                    return
                }
            }
            observers += WeakReference(observer)
        }
    }

    fun dispatchResponse(event: ResponseEvent) {
        Gimbal.instance.publisher.notifyResponse(event)
        Gimbal.instance.poster.post(ThreadMode.MAIN) {
            // The snapshot is taken when the posted block runs, so observers registered between
            // the post and its execution are included.
            snapshotObservers().forEach { observer ->
                if (observer is RequestObserver) {
                    // RequestObserver is tested first, so an object that is both kinds gets only
                    // this branch; isSingleTime is asked only when onResponse returned true.
                    if (observer.onResponse(event) && observer.isSingleTime()) {
                        unregisterObserver(observer)
                    }
                } else if (observer is InternalObserver) {
                    observer.onResponse(event)
                }
            }
        }
    }

    fun dispatchConnectFailed(device: GimbalDevice) {
        snapshotObservers().forEach { observer ->
            if (observer is InternalObserver) {
                observer.onConnectFailed(device)
            }
        }
    }

    fun dispatchConnectionStateChange(device: GimbalDevice, state: Int) {
        snapshotObservers().forEach { observer ->
            if (observer is InternalObserver) {
                observer.onConnectionStateChange(device, state)
            }
        }
    }

    fun dispatchDataReceive(device: GimbalDevice, data: ByteArray) {
        snapshotObservers().forEach { observer ->
            if (observer is InternalObserver) {
                observer.onDataReceive(device, data)
            }
        }
    }

    fun dispatchDataWrite(success: Boolean, tag: String, device: GimbalDevice, data: ByteArray) {
        snapshotObservers().forEach { observer ->
            if (observer is InternalObserver) {
                observer.onDataWrite(success, tag, device, data)
            }
        }
    }

    /**
     * Stops at the first match; registerObserver keeps entries unique, so there is at most one.
     */
    fun unregisterObserver(observer: Observer) {
        synchronized(observers) {
            val iterator = observers.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() == observer) {
                    iterator.remove()
                    return
                }
            }
        }
    }

    fun dispatchDataChannelOpen(device: GimbalDevice) {
        snapshotObservers().forEach { observer ->
            if (observer is InternalObserver) {
                observer.onDataChannelOpen(device)
            }
        }
    }
}
