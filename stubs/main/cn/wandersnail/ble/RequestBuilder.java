package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.RequestFailedCallback;

/** Stand-in for EasyBLE's request builder (the library is not served). */
public class RequestBuilder<T extends RequestFailedCallback> {
    private final Request request;

    RequestBuilder(Request request) {
        this.request = request;
    }

    public RequestBuilder<T> setTag(String tag) {
        request.tag = tag;
        return this;
    }

    public RequestBuilder<T> setCallback(T callback) {
        request.callback = callback;
        return this;
    }

    public RequestBuilder<T> setWriteOptions(WriteOptions options) {
        request.writeOptions = options;
        return this;
    }

    public Request build() {
        return request;
    }
}
