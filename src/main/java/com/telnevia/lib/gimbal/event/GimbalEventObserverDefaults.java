/*
 * Supplies an empty static onResponse body that takes the observer itself as an explicit first
 * argument.
 */
package com.telnevia.lib.gimbal.event;

public final class GimbalEventObserverDefaults {
    public static void onResponse(GimbalEventObserver thiz, ResponseEvent responseListener) {
    }
}
