package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.commons.observer.Observer;

/**
 * Stand-in for EasyBLE's event observer (the library is not served). A connection's own observer gets
 * its events directly on EasyBLE's thread; observers registered with EasyBLE or Gimbal get them through the
 * shared Observable.
 */
public interface EventObserver extends Observer {
    default void onBluetoothAdapterStateChanged(int state) {
    }

    default void onCharacteristicRead(Request request, byte[] value) {
    }

    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }

    default void onCharacteristicWrite(Request request, byte[] value) {
    }

    default void onRequestFailed(Request request, int failType, Object value) {
    }

    default void onNotificationChanged(Request request, boolean isEnabled) {
    }

    default void onConnectionStateChanged(Device device) {
    }

    default void onConnectFailed(Device device, int failType) {
    }

    default void onConnectTimeout(Device device, int type) {
    }
}
