package cn.wandersnail.http.download;

/**
 * Stand-in for EasyHttp's download listener (the library is not served here), called on the main
 * thread; the task's state is set before onStateChange.
 */
public interface DownloadListener<T extends DownloadInfo> {
    void onProgress(T info);

    void onStateChange(T info, Throwable t);
}
