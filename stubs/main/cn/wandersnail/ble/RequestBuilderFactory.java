package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.RequestFailedCallback;
import cn.wandersnail.ble.callback.WriteCharacteristicCallback;

/** Stand-in for EasyBLE's request builders (the library is not served). */
public class RequestBuilderFactory {
    public RequestBuilder<WriteCharacteristicCallback> getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        return new RequestBuilder<>(new Request(Request.Type.WRITE, service, characteristic, value, false));
    }

    public RequestBuilder<ReadCharacteristicCallback> getReadCharacteristicBuilder(UUID service, UUID characteristic) {
        return new RequestBuilder<>(new Request(Request.Type.READ, service, characteristic, null, false));
    }

    public RequestBuilder<RequestFailedCallback> getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        return new RequestBuilder<>(new Request(Request.Type.NOTIFICATION, service, characteristic, null, enable));
    }
}
