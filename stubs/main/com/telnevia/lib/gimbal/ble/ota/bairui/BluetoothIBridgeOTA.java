package com.telnevia.lib.gimbal.ble.ota.bairui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Stand-in for the BaiRui OTA SDK's callback holder (the vendor SDK is not served). */
public class BluetoothIBridgeOTA {
    public interface Callback {
        void onConnect();

        void onDisconnect();

        void onServiceDiscover();

        void onOTAProgress(int progress);

        void onOTASuccess();

        void onOTAFail(int errorCode);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }
}
