/*
 * Scan state and every scan-listener call are handled on the main thread, because onMain runs work
 * there directly or posts it there, while connection attempts are posted to a HandlerThread that
 * initialize() starts and release() ends. initialize() also takes the Bluetooth adapter and
 * registers a receiver that passes adapter state changes to the shared observers. Before
 * initialize(), or after release(), startScan() does nothing and connect() returns null.
 * getInstance() makes a default instance with double-checked locking unless a builder's build()
 * has already set one.
 */
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.ble.util.DefaultLogger;
import cn.wandersnail.commons.observer.Observable;
import cn.wandersnail.commons.poster.MethodInfo;
import cn.wandersnail.commons.poster.PosterDispatcher;
import cn.wandersnail.commons.poster.ThreadMode;

/**
 * Stand-in for wandersnail's EasyBLE (the library is not served): only the members the app calls,
 * handing on to Android's Bluetooth LE API. Scans run through BluetoothLeScanner for
 * scanPeriodMillis; each result passes the DeviceCreator and the configuration's filters and reaches the
 * scan listeners on the main thread. Connections are kept by address (see Connection). Observers get
 * events through the Observable given to the builder.
 */
public class EasyBLE {
    private static volatile EasyBLE instance;

    final DeviceCreator deviceCreator;
    final DefaultLogger logger;
    final Observable observable;
    volatile Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScanConfiguration scanConfiguration;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    volatile Context context;
    private BluetoothAdapter adapter;
    private boolean scanning;
    private final Runnable stopScanRunnable = this::stopScan;

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            dispatch(null, "onBluetoothAdapterStateChanged", new Class<?>[]{int.class}, state);
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onMain(() -> report(result.getDevice(), result, false));
        }

        @Override
        public void onScanFailed(int errorCode) {
            onMain(() -> {
                scanning = false;
                for (ScanListener l : scanListeners) {
                    l.onScanError(2, "scan failed: " + errorCode);
                }
            });
        }
    };

    EasyBLE(EasyBLEBuilder builder) {
        deviceCreator = builder.deviceCreator;
        logger = builder.logger != null ? builder.logger : new DefaultLogger("EasyBLE");
        scanConfiguration = builder.scanConfiguration != null ? builder.scanConfiguration : new ScanConfiguration();
        observable = builder.observable != null ? builder.observable
                : new Observable(new PosterDispatcher(Executors.newCachedThreadPool(), ThreadMode.MAIN), false);
    }

    public static EasyBLEBuilder getBuilder() {
        return new EasyBLEBuilder();
    }

    /** The instance the last builder made, or a default one. */
    public static EasyBLE getInstance() {
        if (instance == null) {
            synchronized (EasyBLE.class) {
                if (instance == null) {
                    instance = new EasyBLE(new EasyBLEBuilder());
                }
            }
        }
        return instance;
    }

    static void setInstance(EasyBLE easyBLE) {
        synchronized (EasyBLE.class) {
            instance = easyBLE;
        }
    }

    public synchronized void initialize(Application application) {
        if (context != null) {
            return;
        }
        context = application;
        HandlerThread thread = new HandlerThread("EasyBLE");
        thread.start();
        handler = new Handler(thread.getLooper());
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            application.registerReceiver(adapterStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(adapterStateReceiver, filter);
        }
    }

    /** Stops scanning, releases every connection and ends EasyBLE's thread; initialize() makes the instance usable again. */
    public synchronized void release() {
        if (context == null) {
            return;
        }
        stopScanQuietly();
        releaseAllConnections();
        handler.getLooper().quitSafely();
        context.unregisterReceiver(adapterStateReceiver);
        context = null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public void registerObserver(EventObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterObserver(EventObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public void startScan() {
        onMain(this::doStartScan);
    }

    public void stopScan() {
        onMain(() -> doStopScan(true));
    }

    /** Stops without telling the scan listeners. */
    public void stopScanQuietly() {
        onMain(() -> doStopScan(false));
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private void doStartScan() {
        if (scanning || context == null || !isBluetoothOn()) {
            return;
        }
        // as Android asks: BLUETOOTH_SCAN only where both the device and the app's target are 31 or later
        boolean scanPermission = Build.VERSION.SDK_INT >= 31 && context.getApplicationInfo().targetSdkVersion >= 31;
        String permission = scanPermission ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            for (ScanListener l : scanListeners) {
                l.onScanError(0, "missing permission " + permission);
            }
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        scanning = true;
        for (ScanListener l : scanListeners) {
            l.onScanStart();
        }
        if (scanConfiguration.isAcceptSysConnectedDevice()) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            for (BluetoothDevice d : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                report(d, null, true);
            }
        }
        mainHandler.postDelayed(stopScanRunnable, scanConfiguration.getScanPeriodMillis());
        scanner.startScan(null, scanConfiguration.getScanSettings(), scanCallback);
    }

    private void doStopScan(boolean notify) {
        mainHandler.removeCallbacks(stopScanRunnable);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        if (notify) {
            for (ScanListener l : scanListeners) {
                l.onScanStop();
            }
        }
    }

    private void report(BluetoothDevice origin, ScanResult result, boolean connectedBySys) {
        if (!scanning || result != null && result.getRssi() < scanConfiguration.getRssiLowLimit()) {
            return;
        }
        if (scanConfiguration.isOnlyAcceptBleDevice() && origin.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            return;
        }
        Device device = deviceCreator != null ? deviceCreator.create(origin, result) : new Device(origin);
        if (device == null) {
            return;
        }
        if (result != null) {
            device.setRssi(result.getRssi());
        }
        for (ScanListener l : scanListeners) {
            l.onScanResult(device, connectedBySys);
        }
    }

    /** Connects, replacing any earlier connection to the same address; null before initialize() or with Bluetooth off. */
    public Connection connect(Device device, ConnectionConfiguration configuration, EventObserver observer) {
        if (context == null || !isBluetoothOn()) {
            return null;
        }
        Connection old = connections.get(device.getAddress());
        if (old != null) {
            old.release();
        }
        Connection connection = new Connection(this, device, configuration, observer);
        connections.put(device.getAddress(), connection);
        handler.post(connection::connect);
        return connection;
    }

    public Connection getConnection(Device device) {
        return device == null ? null : connections.get(device.getAddress());
    }

    public Collection<Connection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    void forget(Connection connection) {
        connections.remove(connection.getDevice().getAddress(), connection);
    }

    public void releaseConnection(Device device) {
        Connection connection = getConnection(device);
        if (connection != null) {
            connection.release();
        }
    }

    public void releaseAllConnections() {
        for (Connection connection : getConnections()) {
            connection.release();
        }
    }

    public void removeBond(String address) {
        if (adapter == null) {
            return;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            logger.log(android.util.Log.WARN, "removeBond failed: " + e);
        }
    }

    /** A connection's own observer first (directly, on this thread), then the shared observers. */
    void dispatch(EventObserver own, String name, Class<?>[] types, Object... values) {
        if (own != null) {
            try {
                Method method = EventObserver.class.getMethod(name, types);
                method.invoke(own, values);
            } catch (Exception e) {
                logger.log(android.util.Log.ERROR, name + " failed: " + e);
            }
        }
        MethodInfo.Parameter[] parameters = new MethodInfo.Parameter[types.length];
        for (int i = 0; i < types.length; i++) {
            parameters[i] = new MethodInfo.Parameter(types[i], values[i]);
        }
        observable.notifyObservers(new MethodInfo(name, parameters));
    }
}
