package com.telnevia.basic;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import cn.wandersnail.commons.base.AppHolder;

import java.util.Locale;
import java.util.UUID;

/**
 * The base of the app's Application: sets up what the libraries need and tells whether the app is
 * in the foreground.
 */
public class BaseApplication extends Application {
    private static final String KEY_FIRST_RUN = "app_first_run";
    private static final String KEY_DEVICE_ID = "app_device_id";
    public static BaseApplication instance;
    private DirectoryManager directoryManager;
    private int startedActivities;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MMKV.initialize(this);
        AppHolder.initialize(this);
        deviceId = findDeviceId();
        directoryManager = new DirectoryManager(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public DirectoryManager getDirectoryManager() {
        return directoryManager;
    }

    /**
     * The system's UI locale, whatever language the app itself shows.
     */
    public Locale getLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    /**
     * The Android ID, or an id made once and kept where the system gives none. A field, as
     * Context's own getDeviceId() is another thing.
     */
    public String deviceId;

    private String findDeviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = MMKV.defaultMMKV().decodeString(KEY_DEVICE_ID);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                MMKV.defaultMMKV().encode(KEY_DEVICE_ID, id);
            }
        }
        return id;
    }

    /**
     * True until the app sets it false, across restarts.
     */
    public boolean isFirstRun() {
        return MMKV.defaultMMKV().decodeBool(KEY_FIRST_RUN, true);
    }

    public void setFirstRun(boolean firstRun) {
        MMKV.defaultMMKV().encode(KEY_FIRST_RUN, firstRun);
    }

    /**
     * Whether one of the app's activities is started.
     */
    public boolean isAppActive() {
        return startedActivities > 0;
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
