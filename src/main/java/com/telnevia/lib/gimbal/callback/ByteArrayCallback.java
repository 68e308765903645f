/*
 * Passes byte data back to the caller; the array may be null.
 */
package com.telnevia.lib.gimbal.callback;

import androidx.annotation.Nullable;

public interface ByteArrayCallback {
    void onCall(@Nullable byte[] data);
}
