package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestFailedCallback;

/**
 * Stand-in for EasyBLE's request (the library is not served): a read, write or notification switch on
 * one characteristic, run by a Connection in the order it was executed.
 */
public class Request {
    enum Type { READ, WRITE, NOTIFICATION }

    final Type type;
    final UUID service;
    final UUID characteristic;
    final byte[] value;
    final boolean enable;
    String tag;
    RequestFailedCallback callback;
    WriteOptions writeOptions;
    Device device;

    Request(Type type, UUID service, UUID characteristic, byte[] value, boolean enable) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
        this.enable = enable;
    }

    public Device getDevice() {
        return device;
    }

    public String getTag() {
        return tag;
    }

    public UUID getService() {
        return service;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }
}
