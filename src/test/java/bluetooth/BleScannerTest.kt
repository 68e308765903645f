/*
 * Runs BleScanner under Robolectric's Bluetooth shadows and checks what reaches its
 * LeScanListener. A device appearing mid-scan is reported once by address, and stopping leaves no
 * LE scan callback registered. A missing or switched-off adapter leaves the scanner idle.
 */
package bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import hosts.gimbal.GimbalStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BleScannerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val devices = mutableListOf<BluetoothDevice>()
    private val errors = mutableListOf<Int>()
    /**
     * Only records callbacks; JUnit builds a new test instance for each test, so the lists start
     * empty every time.
     */
    private val listener = object : LeScanListener {
        override fun onDeviceScanned(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            devices += device
        }

        override fun onScanError(errorCode: Int) {
            errors += errorCode
        }
    }

    private fun adapter(): BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Test
    fun reportsTheGimbalThatAppearsWhileScanning() {
        val scanner = BleScanner(context, listener)
        scanner.startScan()
        assertTrue(scanner.scanning)
        val gimbal = GimbalStandIn(adapter(), "Gimbal", "00:11:22:33:44:55")
        gimbal.appear()
        // Exactly one report, matched by address, for the single device that appeared after
        // startScan.
        assertEquals(listOf(gimbal.address), devices.map { it.address })

        scanner.stopScan()
        assertFalse(scanner.scanning)
        // The shadow holds no LE scan callbacks, so stopScan unregistered the scanner's callback
        // as well as clearing the flag.
        assertTrue(shadowOf(adapter()).leScanCallbacks.isEmpty())
        assertTrue(errors.isEmpty())
    }

    @Test
    fun bluetoothOffIsReportedWhenThereIsNoAdapterAndASwitchedOffAdapterRefusesTheScan() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val missing = BleScanner(context, listener)
        missing.startScan()
        // With no adapter, startScan reports BLUETOOTH_OFF once through onScanError, and calling
        // stopScan afterwards changes nothing.
        assertEquals(listOf(ScanErrorCodes.BLUETOOTH_OFF), errors)
        missing.stopScan()
        assertFalse(missing.scanning)

        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(adapter()).setEnabled(false)
        shadowOf(adapter()).setBleScanAlwaysAvailable(false)
        val off = BleScanner(context, listener)
        off.startScan()
        assertFalse(off.scanning)
        // Still one error: the switched-off adapter refuses the scan without a second error
        // reaching the listener.
        assertEquals(1, errors.size)
    }
}
