package cn.wandersnail.http.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.wandersnail.http.TaskInfo;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for EasyHttp's download worker (the library is not served here): streams the address
 * into the file on the io scheduler and reports START, progress, then COMPLETED or ERROR on the main
 * thread; cancel() stops it and reports CANCEL.
 */
public class DownloadWorker<T extends DownloadInfo> implements Disposable {
    private final T info;
    private final DownloadListener<T> listener;
    private final Disposable disposable;

    public DownloadWorker(OkHttpClient client, T info, DownloadListener<T> listener) {
        this.info = info;
        this.listener = listener;
        disposable = Observable.<Runnable>create(emitter -> {
            Call call = client.newCall(new Request.Builder().url(info.url).build());
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                ResponseBody body = response.body();
                info.contentLength = body.contentLength();
                emitter.onNext(() -> report(TaskInfo.State.START, null));
                File file = new File(info.savePath);
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long sofar = done;
                        emitter.onNext(() -> {
                            info.completionLength = sofar;
                            info.state = TaskInfo.State.ONGOING;
                            listener.onProgress(info);
                        });
                    }
                }
                emitter.onNext(() -> report(TaskInfo.State.COMPLETED, null));
                emitter.onComplete();
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Runnable::run, e -> report(TaskInfo.State.ERROR, e));
    }

    private void report(TaskInfo.State state, Throwable t) {
        info.state = state;
        listener.onStateChange(info, t);
    }

    public void cancel() {
        if (!disposable.isDisposed()) {
            disposable.dispose();
            report(TaskInfo.State.CANCEL, null);
        }
    }

    @Override
    public void dispose() {
        cancel();
    }

    @Override
    public boolean isDisposed() {
        return disposable.isDisposed();
    }
}
