package com.actions.ibluz.ota.updater;

/** Stand-in for the Actions OTA SDK (not served): the progress and end of an update. */
public interface OnUpdateListener {
    void onUpdateComplete();

    void onUpdateError(int errorId);

    void onUpdateProgress(int current, int max, int partId);
}
