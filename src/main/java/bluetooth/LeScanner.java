package bluetooth;

/**
 * A Bluetooth LE scanner: starts and stops a scan and keeps whether one is running.
 */
public abstract class LeScanner {
    protected boolean scanning;

    public abstract void startScan();

    public abstract void stopScan();
}
