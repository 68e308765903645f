/*
 * An upgrade callback that also receives the raw GATT characteristic-changed and write events,
 * with the write status, while the upgrade runs.
 */
package com.telnevia.lib.gimbal.ble.ota

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import com.telnevia.lib.gimbal.ota.Updater

/**
 * 同时接收升级过程中原始GATT数据的升级回调
 */
interface OtaIncludeOriginDataCallback : Updater.Callback {
    fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?)

    fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int)
}
