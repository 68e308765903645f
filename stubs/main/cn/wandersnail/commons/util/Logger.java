// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import android.util.Log;

/**
 * Log output, handed on to {@link Log}.
 */
public class Logger {
    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg == null ? "null" : msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg == null ? "null" : msg, t);
    }
}
