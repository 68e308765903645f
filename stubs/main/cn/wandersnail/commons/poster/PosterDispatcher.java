// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.poster;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/**
 * Runs tasks on the thread a {@link ThreadMode} asks for: MAIN through a main-thread Handler (at
 * once when already on the main thread), BACKGROUND on the executor (at once when already off
 * the main thread), POSTING on the caller's thread.
 */
public class PosterDispatcher {
    private final ExecutorService executorService;
    private final ThreadMode defaultMode;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PosterDispatcher(ExecutorService executorService, ThreadMode defaultMode) {
        this.executorService = executorService;
        this.defaultMode = defaultMode == null ? ThreadMode.POSTING : defaultMode;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * The mode that the method's {@link RunOn} names, else the default mode.
     */
    public ThreadMode getMode(Method method) {
        RunOn runOn = method == null ? null : method.getAnnotation(RunOn.class);
        return runOn == null ? defaultMode : runOn.value();
    }

    public void post(Method method, Runnable runnable) {
        post(getMode(method), runnable);
    }

    public void post(ThreadMode mode, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        switch (mode == null ? defaultMode : mode) {
            case MAIN:
                if (onMain) {
                    runnable.run();
                } else {
                    mainHandler.post(runnable);
                }
                break;
            case BACKGROUND:
                if (onMain) {
                    executorService.execute(runnable);
                } else {
                    runnable.run();
                }
                break;
            default:
                runnable.run();
                break;
        }
    }
}
