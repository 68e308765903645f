package com.telnevia.lib.gimbal.ble.ota.bairui;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BaiRui OTA SDK's device wrapper (the vendor SDK is not served): the BluetoothDevice to
 * update and its link type.
 */
public class MyBluetoothDevice {
    public static final int DEVICE_TYPE_BLE = 2;

    final BluetoothDevice device;
    int deviceType;

    public MyBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }
}
