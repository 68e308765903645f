package cn.wandersnail.ble.util;

import android.util.Log;

/**
 * Stand-in for EasyBLE's logger (the library is not served): writes to Android's log while enabled.
 */
public class DefaultLogger {
    private final String tag;
    private boolean enabled;

    public DefaultLogger(String tag) {
        this.tag = tag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(int priority, String message) {
        if (enabled) {
            Log.println(priority, tag, message);
        }
    }
}
