package cn.wandersnail.http;

/**
 * Stand-in for EasyHttp's task state (the library is not served here): a download or upload keeps
 * its current state here, set before each state change is reported.
 */
public class TaskInfo {
    public enum State {
        IDLE, START, ONGOING, COMPLETED, CANCEL, ERROR, PAUSE
    }

    public volatile State state = State.IDLE;
    public final String url;

    public TaskInfo(String url) {
        this.url = url;
    }
}
