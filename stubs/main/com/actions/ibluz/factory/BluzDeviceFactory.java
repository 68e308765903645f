package com.actions.ibluz.factory;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Stand-in for the Actions OTA SDK's device factory (the vendor SDK is not served). Its device finds
 * the boards among the phone's paired classic devices and connects to the one it is given.
 */
public class BluzDeviceFactory {
    public static IBluzDevice getDevice(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : new PairedDevice(adapter);
    }

    @SuppressLint("MissingPermission")
    private static class PairedDevice implements IBluzDevice {
        private final BluetoothAdapter adapter;
        private BluetoothDevice connected;
        private OnConnectionListener connectionListener;
        private OnDiscoveryListener discoveryListener;

        PairedDevice(BluetoothAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void startDiscovery() {
            if (discoveryListener == null) return;
            discoveryListener.onDiscoveryStarted();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                discoveryListener.onFound(device);
            }
            discoveryListener.onDiscoveryFinished();
        }

        @Override
        public void connect(BluetoothDevice device) {
            if (device == null) return;
            connected = device;
            if (connectionListener != null) connectionListener.onConnected(device);
        }

        @Override
        public BluetoothDevice getConnectedDevice() {
            return connected;
        }

        @Override
        public BluetoothDevice getConnectedA2dpDevice() {
            return connected;
        }

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            connectionListener = listener;
        }

        @Override
        public void setOnDiscoveryListener(OnDiscoveryListener listener) {
            discoveryListener = listener;
        }

        @Override
        public void release() {
            BluetoothDevice device = connected;
            connected = null;
            if (device != null && connectionListener != null) connectionListener.onDisconnected(device);
        }
    }
}
