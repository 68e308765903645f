package com.actions.ibluz.ota.updater;

/** Stand-in for the Actions OTA SDK (not served): the board's firmware version and plan. */
public interface OnCheckFirmwareListener {
    void onCheckFWVersionSuccess(String version, String plan);

    void onCheckFWVersionError(int errorCode);
}
