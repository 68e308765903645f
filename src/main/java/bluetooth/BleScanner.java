/*
 * Wraps the Android adapter's legacy LE scan so that each scan result and any start failure reach
 * one LeScanListener. The inherited scanning flag takes startLeScan's return value.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class BleScanner extends LeScanner {
    private static final String tag = "d.d";
    // 获取蓝牙对象
    public BluetoothAdapter adapter = null;
    private LeScanListener callback = null;

    public BleScanner(Context context, LeScanListener callback) {
        this.callback = callback;
        // The adapter is null when the device has no Bluetooth support, and startScan then reports
        // BLUETOOTH_OFF instead of scanning.
        adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // 设置监听
    private BluetoothAdapter.LeScanCallback scanCallback = (bluetoothDevice, rssi, scanRecord) -> callback.onDeviceScanned(bluetoothDevice, rssi, scanRecord);

    @Override
    public void startScan() {
        if (adapter != null) {
            scanning = adapter.startLeScan(scanCallback);
            Log.i(tag, "mBluetooth.startLeScan() " + scanning);
        } else {
            callback.onScanError(ScanErrorCodes.BLUETOOTH_OFF);
        }
    }

    @Override
    public void stopScan() {
        // Cleared even when there is no adapter, so the flag ends false either way.
        scanning = false;
        if (adapter != null)
            adapter.stopLeScan(scanCallback);
    }
}
