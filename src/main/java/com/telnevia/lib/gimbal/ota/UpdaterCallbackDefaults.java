/*
 * Supplies empty static bodies for the connection-state and log methods of Updater.Callback. Each
 * takes the callback itself as an explicit first argument, so calling either one does nothing.
 */
package com.telnevia.lib.gimbal.ota;

public final class UpdaterCallbackDefaults {
    public static void onConnectionStateChange(Updater.Callback thiz, int result) {
    }

    public static void onLog(Updater.Callback thiz, int level, String message) {
    }
}
