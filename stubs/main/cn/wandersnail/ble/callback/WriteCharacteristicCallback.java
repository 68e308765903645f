package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/** Stand-in for EasyBLE's write callback (the library is not served): called once the whole value is written. */
public interface WriteCharacteristicCallback extends RequestFailedCallback {
    void onCharacteristicWrite(Request request, byte[] value);
}
