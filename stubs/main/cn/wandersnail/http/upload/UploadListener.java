package cn.wandersnail.http.upload;

import cn.wandersnail.http.TaskInfo;
import okhttp3.Response;

/**
 * Stand-in for EasyHttp's upload listener (the library is not served here), called on the main
 * thread: progress per file part, the parsed answer, then the state that ends the task.
 */
public interface UploadListener<T> {
    void onProgress(String name, long progress, long max);

    void onResponseBodyParse(Response response, T body);

    void onStateChange(TaskInfo.State state, Throwable t);

    default void onConvertError(Throwable t) {
    }
}
