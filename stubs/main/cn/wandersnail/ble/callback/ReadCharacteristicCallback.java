package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/** Stand-in for EasyBLE's read callback (the library is not served). */
public interface ReadCharacteristicCallback extends RequestFailedCallback {
    void onCharacteristicRead(Request request, byte[] value);
}
