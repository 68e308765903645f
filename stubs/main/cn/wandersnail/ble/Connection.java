package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.WriteCharacteristicCallback;

/**
 * Stand-in for EasyBLE's connection (the library is not served): one GATT link through
 * BluetoothDevice.connectGatt. Services are discovered once the link is up; requests run one at a time
 * on EasyBLE's thread, each waiting for its GATT callback (or failing after a timeout). A request that
 * carries a callback reports to it alone; other results, notifications and state changes go to the
 * connection's own observer and then to the shared observers.
 */
public class Connection {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FAIL_NOT_CONNECTED = 1;
    private static final int FAIL_CHARACTERISTIC_NOT_EXIST = 2;
    private static final int FAIL_GATT = 3;
    private static final int FAIL_TIMEOUT = 4;
    /**
     * The connect and request timeouts in this stub are fixed at ten and three seconds, and the
     * ConnectionConfiguration's own connect-timeout and request-timeout settings are never read.
     * EasyBLE, by contrast, takes both timeouts from the ConnectionConfiguration given to each
     * connection.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = 10000;
    private static final long REQUEST_TIMEOUT_MILLIS = 3000;
    private static final long RECONNECT_DELAY_MILLIS = 2000;

    private final EasyBLE easyBLE;
    private final Device device;
    private final ConnectionConfiguration configuration;
    private final EventObserver observer;
    private volatile BluetoothGatt gatt;
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    private Request current;
    private int written;
    private boolean linkUp;
    private boolean userDisconnected;
    /** Set by release: the device may already have a newer connection, so its state can't tell. */
    private volatile boolean released;
    private int tries;

    private final Runnable connectTimeout = this::onConnectTimeout;
    private final Runnable requestTimeout = () -> fail(FAIL_TIMEOUT);

    Connection(EasyBLE easyBLE, Device device, ConnectionConfiguration configuration, EventObserver observer) {
        this.easyBLE = easyBLE;
        this.device = device;
        this.configuration = configuration == null ? new ConnectionConfiguration() : configuration;
        this.observer = observer;
    }

    private void onConnectTimeout() {
        easyBLE.dispatch(observer, "onConnectTimeout", new Class<?>[]{Device.class, int.class}, device, linkUp ? 1 : 0);
        connectionLost(true);
    }

    public Device getDevice() {
        return device;
    }

    public ConnectionState getConnectionState() {
        return device.connectionState;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    public BluetoothGattService getService(UUID service) {
        BluetoothGatt g = gatt;
        return g == null ? null : g.getService(service);
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    public void execute(Request request) {
        request.device = device;
        easyBLE.handler.post(() -> {
            queue.add(request);
            runNext();
        });
    }

    public void reconnect() {
        easyBLE.handler.post(() -> {
            userDisconnected = false;
            tries = 0;
            connect();
        });
    }

    /** Drops the link; it is not tried again until reconnect(). */
    public void disconnect() {
        easyBLE.handler.post(() -> {
            userDisconnected = true;
            if (gatt != null) {
                gatt.disconnect();
            }
            connectionLost(false);
        });
    }

    public void release() {
        released = true;
        easyBLE.forget(this);
        easyBLE.handler.post(() -> {
            if (device.connectionState == ConnectionState.RELEASED) {
                return;
            }
            userDisconnected = true;
            easyBLE.handler.removeCallbacks(connectTimeout);
            if (gatt != null) {
                gatt.disconnect();
            }
            closeGatt();
            failAll();
            setState(ConnectionState.RELEASED);
        });
    }

    /** Runs on EasyBLE's thread. */
    void connect() {
        if (released) {
            return;
        }
        closeGatt();
        linkUp = false;
        setState(ConnectionState.CONNECTING);
        easyBLE.handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
        gatt = device.getOriginDevice().connectGatt(easyBLE.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private void setState(ConnectionState state) {
        device.connectionState = state;
        easyBLE.logger.log(Log.DEBUG, device.getAddress() + " " + state);
        easyBLE.dispatch(observer, "onConnectionStateChanged", new Class<?>[]{Device.class}, device);
    }

    private void connectionLost(boolean failedToConnect) {
        if (released) {
            return;
        }
        easyBLE.handler.removeCallbacks(connectTimeout);
        boolean wasConnecting = device.connectionState == ConnectionState.CONNECTING;
        closeGatt();
        failAll();
        if (device.connectionState != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTED);
        }
        if (!userDisconnected && configuration.isAutoReconnect()) {
            tries++;
            easyBLE.handler.postDelayed(this::connect,
                    tries <= configuration.getReconnectImmediatelyMaxTimes() ? 0 : RECONNECT_DELAY_MILLIS);
        } else if (wasConnecting && (failedToConnect || !userDisconnected)) {
            easyBLE.dispatch(observer, "onConnectFailed", new Class<?>[]{Device.class, int.class}, device, linkUp ? 1 : 0);
        }
    }

    private void runNext() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        current = queue.poll();
        BluetoothGattCharacteristic c = getCharacteristic(current.service, current.characteristic);
        if (device.connectionState != ConnectionState.SERVICE_DISCOVERED) {
            fail(FAIL_NOT_CONNECTED);
            return;
        }
        if (c == null) {
            fail(FAIL_CHARACTERISTIC_NOT_EXIST);
            return;
        }
        easyBLE.handler.postDelayed(requestTimeout, REQUEST_TIMEOUT_MILLIS);
        boolean started;
        switch (current.type) {
            case READ:
                started = gatt.readCharacteristic(c);
                break;
            case NOTIFICATION:
                started = switchNotification(c, current.enable);
                break;
            default:
                written = 0;
                started = writePackage(c);
        }
        if (!started) {
            fail(FAIL_GATT);
        }
    }

    private WriteOptions options(Request request) {
        return request.writeOptions != null ? request.writeOptions : new WriteOptions.Builder().build();
    }

    private boolean writePackage(BluetoothGattCharacteristic c) {
        WriteOptions options = options(current);
        byte[] value = current.value;
        int end = Math.min(value.length, written + Math.max(1, options.getPackageSize()));
        byte[] pack = Arrays.copyOfRange(value, written, end);
        written = end;
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeCharacteristic(c, pack, options.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }
        c.setWriteType(options.getWriteType());
        c.setValue(pack);
        return gatt.writeCharacteristic(c);
    }

    private boolean switchNotification(BluetoothGattCharacteristic c, boolean enable) {
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
        if (d == null || !gatt.setCharacteristicNotification(c, enable)) {
            return false;
        }
        byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
        }
        d.setValue(value);
        return gatt.writeDescriptor(d);
    }

    private Request finish() {
        easyBLE.handler.removeCallbacks(requestTimeout);
        Request request = current;
        current = null;
        int delay = request.type == Request.Type.WRITE ? options(request).getRequestWriteDelayMillis() : 0;
        easyBLE.handler.postDelayed(this::runNext, Math.max(0, delay));
        return request;
    }

    private void fail(int failType) {
        if (current == null) {
            return;
        }
        Request request = finish();
        if (request.callback != null) {
            request.callback.onRequestFailed(request, failType, request.value);
        } else {
            easyBLE.dispatch(observer, "onRequestFailed", new Class<?>[]{Request.class, int.class, Object.class},
                    request, failType, request.value);
        }
    }

    private void failAll() {
        while (current != null || !queue.isEmpty()) {
            if (current == null) {
                current = queue.poll();
            }
            fail(FAIL_NOT_CONNECTED);
        }
    }

    private boolean isCurrent(BluetoothGatt g, Request.Type type, UUID characteristic) {
        return g == gatt && current != null && current.type == type && current.characteristic.equals(characteristic);
    }

    private void onRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        if (!isCurrent(g, Request.Type.READ, c.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(FAIL_GATT);
            return;
        }
        Request request = finish();
        if (request.callback instanceof ReadCharacteristicCallback) {
            ((ReadCharacteristicCallback) request.callback).onCharacteristicRead(request, value);
        } else {
            easyBLE.dispatch(observer, "onCharacteristicRead", new Class<?>[]{Request.class, byte[].class}, request, value);
        }
    }

    private void onWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (!isCurrent(g, Request.Type.WRITE, c.getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(FAIL_GATT);
        } else if (written < current.value.length) {
            easyBLE.handler.removeCallbacks(requestTimeout);
            easyBLE.handler.postDelayed(requestTimeout, REQUEST_TIMEOUT_MILLIS);
            easyBLE.handler.postDelayed(() -> {
                if (current != null && !writePackage(c)) {
                    fail(FAIL_GATT);
                }
            }, options(current).getPackageWriteDelayMillis());
        } else {
            Request request = finish();
            if (request.callback instanceof WriteCharacteristicCallback) {
                ((WriteCharacteristicCallback) request.callback).onCharacteristicWrite(request, request.value);
            } else {
                easyBLE.dispatch(observer, "onCharacteristicWrite", new Class<?>[]{Request.class, byte[].class},
                        request, request.value);
            }
        }
    }

    private void onDescriptorWritten(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (!isCurrent(g, Request.Type.NOTIFICATION, d.getCharacteristic().getUuid())) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(FAIL_GATT);
            return;
        }
        Request request = finish();
        easyBLE.dispatch(observer, "onNotificationChanged", new Class<?>[]{Request.class, boolean.class}, request, request.enable);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            easyBLE.handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    linkUp = true;
                    if (!g.discoverServices()) {
                        g.disconnect();
                        connectionLost(true);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connectionLost(!linkUp || status != BluetoothGatt.GATT_SUCCESS);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            easyBLE.handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    g.disconnect();
                    connectionLost(true);
                    return;
                }
                easyBLE.handler.removeCallbacks(connectTimeout);
                tries = 0;
                setState(ConnectionState.SERVICE_DISCOVERED);
                runNext();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value == null ? new byte[0] : value.clone();
            easyBLE.handler.post(() -> onRead(g, c, copy, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            easyBLE.handler.post(() -> onWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            easyBLE.handler.post(() -> onDescriptorWritten(g, d, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            byte[] copy = value.clone();
            easyBLE.handler.post(() -> {
                if (g == gatt) {
                    easyBLE.dispatch(observer, "onCharacteristicChanged",
                            new Class<?>[]{Device.class, UUID.class, UUID.class, byte[].class},
                            device, c.getService().getUuid(), c.getUuid(), copy);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }
    };
}
