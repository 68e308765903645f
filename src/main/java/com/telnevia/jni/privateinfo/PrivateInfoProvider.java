/*
 * Declares static native entry points backed by the "private-info" library. The static initializer
 * loads that library when the class is first initialized, before any of these methods can run.
 */
package com.telnevia.jni.privateinfo;

import android.content.Context;

import androidx.annotation.NonNull;

public class PrivateInfoProvider {
    static {
        System.loadLibrary("private-info");
    }

    public static native boolean authorize(@NonNull Context context, String channel);

    public static native String getDatabasePassphrase(@NonNull String deviceId) throws SecurityException;
    public static native String getEmailDecryptInfo(@NonNull String encrypted) throws SecurityException;

}
