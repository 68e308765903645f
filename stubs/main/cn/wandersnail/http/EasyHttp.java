package cn.wandersnail.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.wandersnail.http.callback.RequestCallback;
import cn.wandersnail.http.download.DownloadInfo;
import cn.wandersnail.http.download.DownloadListener;
import cn.wandersnail.http.download.DownloadWorker;
import cn.wandersnail.http.upload.UploadInfo;
import cn.wandersnail.http.upload.UploadListener;
import cn.wandersnail.http.upload.UploadWorker;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Stand-in for EasyHttp (cn.wandersnail:easyhttp is not served here), with the members that the app
 * calls, handing on to OkHttp: the request runs on the io scheduler and its callback on the main
 * thread; disposing cancels the call and drops the callback. An HTTP status other than 2xx, like a
 * failed connection, goes to onError.
 */
public final class EasyHttp {
    static final OkHttpClient CLIENT = new OkHttpClient();

    private EasyHttp() {
    }

    public static <T> Disposable enqueueGet(Configuration configuration, String url,
                                            Converter<ResponseBody, T> converter, RequestCallback<T> callback) {
        return enqueue(configuration, new Request.Builder().url(url).build(), converter, callback);
    }

    public static <T> Disposable enqueuePostForm(Configuration configuration, String url, Map<String, Object> params,
                                                 Converter<ResponseBody, T> converter, RequestCallback<? super T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return enqueue(configuration, new Request.Builder().url(url).post(form.build()).build(), converter, callback);
    }

    public static <T> UploadWorker<T> enqueueUpload(UploadInfo<T> info, UploadListener<T> listener) {
        return new UploadWorker<>(CLIENT, info, listener);
    }

    public static <T extends DownloadInfo> DownloadWorker<T> download(T info, DownloadListener<T> listener) {
        return new DownloadWorker<>(CLIENT, info, listener);
    }

    private static <T> Disposable enqueue(Configuration configuration, Request request,
                                          Converter<ResponseBody, T> converter, RequestCallback<? super T> callback) {
        OkHttpClient client = CLIENT.newBuilder().callTimeout(configuration.callTimeout, TimeUnit.SECONDS).build();
        return Single.<Object[]>create(emitter -> {
            Call call = client.newCall(request);
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                Object body = null;
                Throwable convertError = null;
                try {
                    body = converter == null ? null : converter.convert(response.body());
                } catch (Exception e) {
                    convertError = e;
                }
                emitter.onSuccess(new Object[]{response, body, convertError});
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            if (callback == null) {
                return;
            }
            if (result[2] != null) {
                callback.onConvertError((Throwable) result[2]);
            }
            @SuppressWarnings("unchecked") T body = (T) result[1];
            callback.onSuccess((Response) result[0], body);
        }, e -> {
            if (callback != null) {
                callback.onError(e);
            }
        });
    }
}
