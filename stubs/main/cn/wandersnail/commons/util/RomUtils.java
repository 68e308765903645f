// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Which vendor ROM the phone runs, told by the system properties those ROMs set.
 */
public class RomUtils {
    private RomUtils() {
    }

    public static boolean isMIUI() {
        return !TextUtils.isEmpty(getProperty("ro.miui.ui.version.name"));
    }

    public static boolean isVivoOS() {
        return !TextUtils.isEmpty(getProperty("ro.vivo.os.version"));
    }

    private static String getProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
