package com.telnevia.lib.gimbal.ble.ota.bairui;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the BaiRui OTA SDK (the vendor SDK is not served; its own transfer protocol is not known
 * here). startOta connects to the device by itself, finds the OTA service 0000ff10 and sends the image
 * over its characteristic ff11 in frames that the device acknowledges one by one on ff12:
 * start [0x01, size (4 bytes, little-endian)], data [0x02, index (2 bytes), up to 17 bytes], end
 * [0x03, CRC-32 of the image (4 bytes)]. Each acknowledgement is [command, status]; a non-zero status, a
 * refused write or a lost link ends the update with onOTAFail.
 */
public class BleBaseAdapter {
    static final UUID SERVICE = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    static final UUID ACK = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 17;
    private static final long TIMEOUT_MILLIS = 5000;
    public static final int ERROR_NO_SERVICE = 1;
    public static final int ERROR_REFUSED = 2;
    public static final int ERROR_DISCONNECTED = 3;
    public static final int ERROR_TIMEOUT = 4;

    private static BleBaseAdapter instance;

    private final Context context;
    private final Handler handler;
    private BluetoothGatt gatt;
    private BluetoothIBridgeOTA.Callback callback;
    private byte[] image;
    private int sent;
    private boolean finished;
    private final Runnable timeout = () -> fail(ERROR_TIMEOUT);

    private BleBaseAdapter(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("BaiRuiOta");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** With a null context, the existing instance (or null); otherwise the existing or a new one. */
    public static synchronized BleBaseAdapter getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new BleBaseAdapter(context);
        }
        return instance;
    }

    public void startOta(MyBluetoothDevice device, byte[] firmware, BluetoothIBridgeOTA.Callback callback) {
        handler.post(() -> {
            this.callback = callback;
            image = firmware;
            sent = 0;
            finished = false;
            handler.postDelayed(timeout, TIMEOUT_MILLIS);
            gatt = device.device.connectGatt(context, false, gattCallback, android.bluetooth.BluetoothDevice.TRANSPORT_LE);
        });
    }

    /** Drops the link. */
    public void close() {
        handler.post(() -> {
            handler.removeCallbacks(timeout);
            finished = true;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        });
    }

    public void release() {
        close();
        synchronized (BleBaseAdapter.class) {
            if (instance == this) {
                instance = null;
            }
        }
        handler.getLooper().quitSafely();
    }

    private void fail(int code) {
        if (!finished) {
            finished = true;
            handler.removeCallbacks(timeout);
            callback.onOTAFail(code);
        }
    }

    private void write(byte[] frame) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(WRITE);
        if (c == null) {
            fail(ERROR_NO_SERVICE);
            return;
        }
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
        if (gatt.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != 0) {
            fail(ERROR_REFUSED);
        }
    }

    private void sendNext() {
        if (sent < image.length) {
            int end = Math.min(image.length, sent + CHUNK);
            int index = sent / CHUNK;
            byte[] frame = new byte[3 + end - sent];
            frame[0] = 0x02;
            frame[1] = (byte) index;
            frame[2] = (byte) (index >> 8);
            System.arraycopy(image, sent, frame, 3, end - sent);
            sent = end;
            write(frame);
        } else {
            CRC32 crc = new CRC32();
            crc.update(image);
            write(withInt(0x03, (int) crc.getValue()));
        }
    }

    private static byte[] withInt(int command, int value) {
        return new byte[]{(byte) command, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private void onAck(byte[] ack) {
        if (finished || ack.length < 2) {
            return;
        }
        if (ack[1] != 0) {
            fail(ERROR_REFUSED);
            return;
        }
        switch (ack[0]) {
            case 0x01:
                sendNext();
                break;
            case 0x02:
                callback.onOTAProgress((int) (100L * sent / Math.max(1, image.length)));
                sendNext();
                break;
            case 0x03:
                finished = true;
                handler.removeCallbacks(timeout);
                callback.onOTASuccess();
                break;
            default:
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    callback.onConnect();
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    callback.onDisconnect();
                    fail(ERROR_DISCONNECTED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                BluetoothGattService service = g.getService(SERVICE);
                BluetoothGattCharacteristic ack = service == null ? null : service.getCharacteristic(ACK);
                BluetoothGattDescriptor d = ack == null ? null : ack.getDescriptor(CLIENT_CONFIG);
                if (d == null || !g.setCharacteristicNotification(ack, true)) {
                    fail(ERROR_NO_SERVICE);
                    return;
                }
                callback.onServiceDiscover();
                g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> write(withInt(0x01, image.length)));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> {
                callback.onCharacteristicWrite(g, c, status);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(ERROR_REFUSED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            byte[] copy = Arrays.copyOf(value, value.length);
            handler.post(() -> {
                callback.onCharacteristicChanged(g, c);
                if (ACK.equals(c.getUuid())) {
                    onAck(copy);
                }
            });
        }
    };
}
