package bluetooth;

/**
 * Scan error codes.
 */
public final class ScanErrorCodes {
    /** Bluetooth is off or missing: there is no adapter to scan with. */
    public static final int BLUETOOTH_OFF = 2;

    private ScanErrorCodes() {
    }
}
