package cn.wandersnail.ble;

import android.bluetooth.le.ScanSettings;

/**
 * Stand-in for EasyBLE's scan settings (the library is not served). A scan stops by itself after
 * scanPeriodMillis; weaker results than rssiLowLimit are dropped. Callers use both the is- and the
 * get- form of acceptSysConnectedDevice.
 */
public class ScanConfiguration {
    private int scanPeriodMillis = 10000;
    private int rssiLowLimit = -120;
    private ScanSettings scanSettings = new ScanSettings.Builder().build();
    private boolean acceptSysConnectedDevice;
    private boolean onlyAcceptBleDevice;

    public int getScanPeriodMillis() {
        return scanPeriodMillis;
    }

    public void setScanPeriodMillis(int scanPeriodMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
    }

    public int getRssiLowLimit() {
        return rssiLowLimit;
    }

    public void setRssiLowLimit(int rssiLowLimit) {
        this.rssiLowLimit = rssiLowLimit;
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    public boolean isAcceptSysConnectedDevice() {
        return acceptSysConnectedDevice;
    }

    public boolean getAcceptSysConnectedDevice() {
        return acceptSysConnectedDevice;
    }

    public void setAcceptSysConnectedDevice(boolean accept) {
        acceptSysConnectedDevice = accept;
    }

    public boolean isOnlyAcceptBleDevice() {
        return onlyAcceptBleDevice;
    }

    public void setOnlyAcceptBleDevice(boolean only) {
        onlyAcceptBleDevice = only;
    }
}
