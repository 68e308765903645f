package cn.wandersnail.http.callback;

import okhttp3.Response;

/**
 * Stand-in for EasyHttp's request callback (the library is not served here), called on the main
 * thread. A body that the converter cannot read goes to onConvertError, then onSuccess with null.
 */
public interface RequestCallback<T> {
    void onSuccess(Response response, T convertedBody);

    void onError(Throwable t);

    default void onConvertError(Throwable t) {
    }
}
