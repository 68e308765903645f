package bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a scan finds: each device with its signal strength and advertising record, or the
 * error that kept the scan from running.
 */
public interface LeScanListener {
    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanError(int errorCode);
}
