package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

/** Stand-in for the Actions OTA SDK's classic-Bluetooth device (the vendor SDK is not served). */
public interface IBluzDevice {
    void startDiscovery();

    void connect(BluetoothDevice device);

    BluetoothDevice getConnectedDevice();

    BluetoothDevice getConnectedA2dpDevice();

    void setOnConnectionListener(OnConnectionListener listener);

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    void release();

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    interface OnDiscoveryListener {
        void onConnectionStateChanged(BluetoothDevice device, int state);

        void onDiscoveryFinished();

        void onDiscoveryStarted();

        void onFound(BluetoothDevice device);
    }
}
