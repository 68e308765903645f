package com.actions.ibluz.ota.updater;

/** Stand-in for the Actions OTA SDK (not served): where the updater hands the data it sends. */
public interface OnSendOtaDataListener {
    void onSend(byte[] data);
}
