// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application and, once {@link #initialize(Application)} has run, the activities that
 * are alive, through ActivityLifecycleCallbacks.
 */
public class AppHolder implements Application.ActivityLifecycleCallbacks {
    private static final AppHolder INSTANCE = new AppHolder();
    private final List<Activity> activities = new ArrayList<>();
    private Application application;

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    public static void initialize(Application application) {
        synchronized (INSTANCE) {
            if (INSTANCE.application != null) {
                INSTANCE.application.unregisterActivityLifecycleCallbacks(INSTANCE);
            }
            INSTANCE.application = application;
            application.registerActivityLifecycleCallbacks(INSTANCE);
        }
    }

    /**
     * The application given to {@link #initialize(Application)}.
     */
    public Context getContext() {
        if (application == null) {
            throw new IllegalStateException("AppHolder.initialize(Application) has not been called");
        }
        return application;
    }

    /**
     * The package info of the application, or null when it cannot be read.
     */
    public PackageInfo getPackageInfo() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The most recently created live activity of the class with that name, or null.
     */
    public synchronized Activity getActivity(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass().getName().equals(className)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Finishes every live activity except those of the class with that name (all when null).
     */
    public void finishAllWithout(String className) {
        List<Activity> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(activities);
        }
        for (Activity activity : snapshot) {
            if (!activity.getClass().getName().equals(className) && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
