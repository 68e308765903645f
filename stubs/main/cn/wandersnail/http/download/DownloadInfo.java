package cn.wandersnail.http.download;

import cn.wandersnail.http.TaskInfo;

/**
 * Stand-in for EasyHttp's download task (the library is not served here): the address, the file it
 * is saved to, and how much of it has arrived.
 */
public class DownloadInfo extends TaskInfo {
    public final String savePath;
    volatile long contentLength = -1;
    volatile long completionLength;

    public DownloadInfo(String url, String savePath) {
        super(url);
        this.savePath = savePath;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getCompletionLength() {
        return completionLength;
    }
}
