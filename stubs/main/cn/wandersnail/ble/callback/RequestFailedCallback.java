package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/**
 * Stand-in for EasyBLE's request callbacks (the library is not served): a request that carries a callback
 * reports its result to it alone, not to the observers.
 */
public interface RequestFailedCallback {
    void onRequestFailed(Request request, int failType, Object value);
}
