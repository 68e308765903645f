/*
 * Passes a single boolean result to the caller's code.
 */
package com.telnevia.lib.gimbal.callback;

public interface BoolCallback {
    void onCall(boolean value);
}
