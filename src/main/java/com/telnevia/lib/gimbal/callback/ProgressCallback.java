/*
 * Reports progress as a current count out of a total count.
 */
package com.telnevia.lib.gimbal.callback;

public interface ProgressCallback {
    void onProgress(int current, int total);
}
