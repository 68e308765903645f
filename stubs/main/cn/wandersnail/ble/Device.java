/*
 * Wraps a BluetoothDevice, taking its address once at construction; a name that is null, or that
 * getName() refuses with a SecurityException, becomes an empty string.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for EasyBLE's device (the library is not served): a scanned or connected BluetoothDevice with
 * its name, signal and connection state. Devices are equal by address and sort strongest signal first.
 */
public class Device implements Comparable<Device>, Parcelable {
    private final BluetoothDevice originDevice;
    private String name = "";
    private final String address;
    private int rssi = -127;
    ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public Device(BluetoothDevice originDevice) {
        this.originDevice = originDevice;
        this.address = originDevice.getAddress();
        try {
            String n = originDevice.getName();
            name = n == null ? "" : n;
        } catch (SecurityException ignore) {
        }
    }

    public BluetoothDevice getOriginDevice() {
        return originDevice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getAddress() {
        return address;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.SERVICE_DISCOVERED;
    }

    public boolean isConnecting() {
        return connectionState == ConnectionState.CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == ConnectionState.DISCONNECTED || connectionState == ConnectionState.RELEASED;
    }

    @Override
    public int compareTo(Device other) {
        return Integer.compare(other.rssi, rssi);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && address.equals(((Device) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The BluetoothDevice comes first, so a subclass reads it before calling readFromParcel. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originDevice, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
    }

    public void readFromParcel(Parcel in) {
        setName(in.readString());
        rssi = in.readInt();
    }
}
