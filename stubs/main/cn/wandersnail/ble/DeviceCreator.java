package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Stand-in for EasyBLE's scan-result filter (the library is not served): returns the Device to report,
 * or null to leave the result out.
 */
public interface DeviceCreator {
    Device create(BluetoothDevice device, ScanResult result);
}
