// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base.entity;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls {@link #onTick()} after a delay and then every period, on the main thread or on the
 * timer's own thread, until {@link #stop()}.
 */
public abstract class AbstractTimer {
    private final boolean callbackOnMainThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer timer;

    /**
     * @param callbackOnMainThread whether onTick runs on the main thread
     */
    public AbstractTimer(boolean callbackOnMainThread) {
        this.callbackOnMainThread = callbackOnMainThread;
    }

    public abstract void onTick();

    /**
     * Starts ticking, first after delay ms and then every period ms; a running timer starts over.
     */
    public synchronized void start(long delay, long period) {
        stop();
        Timer t = new Timer(true);
        timer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (callbackOnMainThread) {
                    mainHandler.post(() -> tick(t));
                } else {
                    tick(t);
                }
            }
        }, delay, period);
    }

    private void tick(Timer t) {
        // A tick of a timer that was stopped or started over is dropped.
        synchronized (this) {
            if (timer != t) {
                return;
            }
        }
        onTick();
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized boolean isRunning() {
        return timer != null;
    }
}
