package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Device;

/**
 * Stand-in for EasyBLE's scan listener (the library is not served). Called on the main thread. Error 0:
 * the scan permission is missing; error 2: the system refused the scan.
 */
public interface ScanListener {
    void onScanStart();

    void onScanStop();

    default void onScanResult(Device device) {
    }

    default void onScanResult(Device device, boolean isConnectedBySys) {
        onScanResult(device);
    }

    void onScanError(int errorCode, String errorMsg);
}
