package cn.wandersnail.http.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import cn.wandersnail.http.TaskInfo;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Stand-in for EasyHttp's upload worker (the library is not served here): posts the task as
 * multipart/form-data on the io scheduler and reports on the main thread; disposing cancels it.
 */
public class UploadWorker<T> implements Disposable {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private final Disposable disposable;

    public UploadWorker(OkHttpClient client, UploadInfo<T> info, UploadListener<T> listener) {
        disposable = Observable.<Runnable>create(emitter -> {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> part : info.getParamParts().entrySet()) {
                body.addFormDataPart(part.getKey(), part.getValue());
            }
            for (Map.Entry<String, File> part : info.fileParts.entrySet()) {
                body.addFormDataPart(part.getKey(), part.getValue().getName(),
                        fileBody(part.getKey(), part.getValue(), listener, emitter));
            }
            Call call = client.newCall(new Request.Builder().url(info.url).post(body.build()).build());
            emitter.setCancellable(call::cancel);
            emitter.onNext(() -> state(info, listener, TaskInfo.State.START, null));
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                T parsed = null;
                Throwable convertError = null;
                try {
                    parsed = info.getConverter() == null ? null : info.getConverter().convert(response.body());
                } catch (Exception e) {
                    convertError = e;
                }
                Throwable error = convertError;
                T result = parsed;
                emitter.onNext(() -> {
                    if (error != null) {
                        listener.onConvertError(error);
                    }
                    listener.onResponseBodyParse(response, result);
                    state(info, listener, TaskInfo.State.COMPLETED, null);
                });
                emitter.onComplete();
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Runnable::run, e -> state(info, listener, TaskInfo.State.ERROR, e));
    }

    private static <T> void state(UploadInfo<T> info, UploadListener<T> listener, TaskInfo.State state, Throwable t) {
        info.state = state;
        listener.onStateChange(state, t);
    }

    private static RequestBody fileBody(String name, File file, UploadListener<?> listener,
                                        ObservableEmitter<Runnable> emitter) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return OCTET_STREAM;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long max = file.length();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        sink.write(buffer, 0, n);
                        done += n;
                        long sofar = done;
                        emitter.onNext(() -> listener.onProgress(name, sofar, max));
                    }
                }
            }
        };
    }

    @Override
    public void dispose() {
        disposable.dispose();
    }

    @Override
    public boolean isDisposed() {
        return disposable.isDisposed();
    }
}
