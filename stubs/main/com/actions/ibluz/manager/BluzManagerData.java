package com.actions.ibluz.manager;

/** Stand-in for the Actions OTA SDK's manager callbacks (the vendor SDK is not served). */
public class BluzManagerData {
    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomDataListener {
        void onReady(byte[] data);
    }
}
