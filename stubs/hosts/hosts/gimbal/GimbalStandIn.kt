package hosts.gimbal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.HandlerThread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32

/**
 * Stand-in for a gimbal (a device, which is not rebuilt), behind Robolectric's Bluetooth shadows. It
 * shows up in a scan under [name], and on each GATT connection offers the UART-style data service that the
 * properties XML names, the Elet upgrade service and the OTA service 0000ff10. It answers every frame the
 * app writes: protocol 2 frames (A5 5A, XModem CRC) get the reply the app's parser reads, set values are
 * kept and returned by later gets, a restore (0x31) brings back its defaults, and a joystick command
 * (0x0E) turns it at the command's speeds, in degrees a second, reporting its attitude as it turns; with
 * [legacy] it speaks protocols 0/1 (user parameters and system parameters) instead. It takes firmware the way each updater sends it (Elet commands and
 * blocks, AK send-file blocks, AK send-URL steps, the 0000ff10 frames, and after [enterDfuMode] Nordic
 * Secure DFU objects) and keeps what arrived in [firmware]. [refuse] makes it refuse chosen writes with a
 * GATT error; [refuseUrl] makes it refuse a download address.
 */
class GimbalStandIn(
    private val adapter: BluetoothAdapter,
    val name: String,
    val address: String,
    /** Protocols 0/1 (A5 5A header, command, one length byte) instead of protocol 2. */
    private val legacy: Boolean = false,
) {
    companion object {
        val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val UART_NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val ELET_SERVICE: UUID = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f")
        val ELET_COMMAND: UUID = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b")
        val ELET_DATA: UUID = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36")
        val ELET_ABILITY: UUID = UUID.fromString("347f7608-2e2d-47eb-913b-75d4edc4de3b")
        val OTA_SERVICE: UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")
        val OTA_WRITE: UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb")
        val OTA_ACK: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
        val DFU_SERVICE: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val DFU_CONTROL: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        val DFU_PACKET: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun crc16(bytes: ByteArray, from: Int, to: Int): Int {
            var crc = 0
            for (i in from until to) {
                crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return crc and 0xFFFF
        }

        /** A protocol 2 frame from module [from] to the app (0x03). */
        fun frame(from: Int, type: Int, id: Int, payload: ByteArray): ByteArray {
            val f = ByteArray(11 + payload.size)
            f[0] = 0xA5.toByte()
            f[1] = 0x5A
            f[2] = from.toByte()
            f[3] = 0x03
            f[4] = id.toByte()
            f[5] = ((type shl 5) or (id shr 8)).toByte()
            f[7] = payload.size.toByte()
            f[8] = (payload.size shr 8).toByte()
            payload.copyInto(f, 9)
            val crc = crc16(f, 2, 9 + payload.size)
            f[9 + payload.size] = crc.toByte()
            f[10 + payload.size] = (crc shr 8).toByte()
            return f
        }

        private fun le(value: Long, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

        private fun int32(b: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> acc or ((b[at + i].toInt() and 0xFF) shl (8 * i)) }
    }

    /** Protocol 2 values as last set, by command id, or "id/index" for the indexed parameters 0x1F and 0x20. */
    val params = ConcurrentHashMap<String, ByteArray>()
    /** Firmware as received, by updater: "elet", "ak-file", "url", "bairui", "dfu". */
    val firmware = ConcurrentHashMap<String, ByteArray>()
    /** Writes (characteristic, value) for which this returns true are refused with a GATT error. */
    @Volatile var refuse: (UUID, ByteArray) -> Boolean = { _, _ -> false }
    @Volatile var refuseUrl = false
    /** The gimbal version (user parameter 20, kept as "31/127") that firmware it takes by AK send-file runs as, reported once that firmware is whole. */
    @Volatile var takenFirmwareVersion: ByteArray? = null
    /** Frames the app sent, in order (protocol 2). */
    val received = CopyOnWriteArrayList<ByteArray>()
    /** Its attitude in hundredths of a degree, by axis value (course 0, roll 1, pitch 2). */
    val angles = IntArray(3)
    /** Networks its Wi-Fi module sees; with [wifiPassword] set it joins only with that password. */
    val ssids = CopyOnWriteArrayList<String>()
    @Volatile var wifiPassword: String? = null
    /** Whether a timelapse path runs (started by its points, ended by switching the mode off). */
    @Volatile var timelapseRunning = false

    private val handler = Handler(HandlerThread("GimbalStandIn").apply { start() }.looper)
    private val wallClock = Executors.newSingleThreadScheduledExecutor { Thread(it, "GimbalStandIn wall clock").apply { isDaemon = true } }
    private val links = CopyOnWriteArrayList<Link>()
    /** What it advertises while switched on, by address. */
    private val adverts = ConcurrentHashMap<String, ScanResult>()
    private val akBlocks = ConcurrentHashMap<Int, ByteArray>()
    private var akFirmwareType = 0
    private val elet = ByteArrayOutputStream()
    private val bairui = ByteArrayOutputStream()
    private val dfuObjects = arrayOf(ByteArrayOutputStream(), ByteArrayOutputStream())
    private var dfuCurrent = 0
    private var dfuPrn = 0
    private var dfuPackets = 0
    private val dfuReset = Runnable {
        firmware["dfu"] = dfuObjects[1].toByteArray()
        powerOff()
    }

    init {
        defaults()
    }

    /** The values it leaves the factory with, and returns to on a restore (set 0x31). */
    private fun defaults() {
        params.clear()
        params["31/127"] = byteArrayOf(0x02, 0x01)
        params["15"] = byteArrayOf(0x03, 0x01)
        params["25"] = byteArrayOf(0x04, 0x01)
    }

    /** Becomes discoverable under [name] with the gimbal's services. */
    fun appear() = show(address, name, false)

    /** Restarts as its Nordic DFU bootloader: one address up, advertising the DFU service. */
    fun enterDfuMode(dfuName: String) {
        powerOff()
        val last = (address.substring(15).toInt(16) + 1) and 0xFF
        show(address.substring(0, 15) + String.format("%02X", last), dfuName, true)
    }

    /** Drops every link and goes quiet, as switching the gimbal off does: no scan finds it, no connection reaches it. */
    fun powerOff() {
        // Robolectric's scanner keeps each result it is given and has no call to take one back
        val results = ShadowBluetoothLeScanner::class.java.getDeclaredField("scanResults").apply { isAccessible = true }
        (results.get(shadowOf(adapter.bluetoothLeScanner)) as MutableSet<*>).removeAll(adverts.values.toSet())
        adverts.clear()
        links.forEach { shadowOf(it.gatt).notifyDisconnection(it.gatt.device.address) }
        links.clear()
    }

    /** Reports the key board state (bits cleared = pressed) as the gimbal pushes it. */
    fun pushKeys(keyBits: Int) = push(frame(0x04, 0, 0x16, ByteArray(10).also { it[0] = keyBits.toByte() }))

    /** The battery level (percent) it reports with its state. */
    @Volatile var battery = 80

    /** The motor status (follow mode) it last reported, which it reports again as it turns. */
    @Volatile private var status = 0

    /** Course and pitch speeds (degrees a second) of the last joystick command, and when it came. */
    private val speeds = IntArray(2)
    private var speedsSince = 0L

    /** Reports its attitude (hundredths of a degree), motor status and [battery] as the gimbal pushes it. */
    fun pushState(status: Int, roll: Int, pitch: Int, yaw: Int) = intArrayOf(yaw, roll, pitch).copyInto(angles).let {
        this.status = status
        push(frame(0x02, 0, 0x1E, byteArrayOf(status.toByte()) + le(roll.toLong(), 2) + le(pitch.toLong(), 2) + le(yaw.toLong(), 2) + battery.toByte()))
    }

    private fun push(bytes: ByteArray) = handler.post { links.forEach { it.notify(UART_NOTIFY, bytes) } }

    private fun show(at: String, shownName: String, dfu: Boolean) {
        val device = adapter.getRemoteDevice(at)
        shadowOf(device).setName(shownName)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> if (adverts.containsKey(at)) handler.post { attach(gatt, dfu) } }
        val nameBytes = shownName.toByteArray()
        val advert = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes +
                if (dfu) byteArrayOf(3, 0x03, 0x59, 0xFE.toByte()) else byteArrayOf()
        val result = ScanResult(device, ScanRecord.parseFromBytes(advert), -50, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        adverts[at] = result
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        shadowOf(adapter).leScanCallbacks.forEach { it.onLeScan(device, result.rssi, advert) }
    }

    private fun service(uuid: UUID, vararg characteristics: Pair<UUID, Int>) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { (id, props) ->
                addCharacteristic(BluetoothGattCharacteristic(id, props, PERMISSION_READ or PERMISSION_WRITE).apply {
                    if (props and PROPERTY_NOTIFY != 0) {
                        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, PERMISSION_READ or PERMISSION_WRITE))
                    }
                })
            }
        }

    private fun attach(gatt: BluetoothGatt, dfu: Boolean) {
        val shadow = shadowOf(gatt)
        val services = if (dfu) {
            listOf(service(DFU_SERVICE, DFU_CONTROL to (PROPERTY_WRITE or PROPERTY_NOTIFY), DFU_PACKET to PROPERTY_WRITE_NO_RESPONSE))
        } else {
            listOf(
                service(UART_SERVICE, UART_WRITE to (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE), UART_NOTIFY to PROPERTY_NOTIFY),
                service(ELET_SERVICE, ELET_COMMAND to (PROPERTY_WRITE or PROPERTY_NOTIFY), ELET_DATA to PROPERTY_WRITE,
                    ELET_ABILITY to PROPERTY_READ),
                service(OTA_SERVICE, OTA_WRITE to PROPERTY_WRITE, OTA_ACK to PROPERTY_NOTIFY),
            )
        }
        services.forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.forEach { if (it.properties and PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(it) }
        }
        services.firstOrNull { it.uuid == ELET_SERVICE }?.getCharacteristic(ELET_ABILITY)
            ?.setValue(byteArrayOf(0x02, 0x01, 0x03, 0x01, 0, 0, 0, 0))
        val link = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(link)
        links.add(link)
        shadow.notifyConnection(gatt.device.address)
    }

    /** One GATT connection: passes every callback on to the app's, and sees what the app writes. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private val stream = ByteArrayOutputStream()

        private fun later(call: () -> Unit) = handler.postDelayed(call, 10)

        fun notify(uuid: UUID, bytes: ByteArray) {
            val c = gatt.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
            c.setValue(bytes)
            app.onCharacteristicChanged(gatt, c, bytes)
        }

        // Robolectric calls back inside the app's own call; a radio answers a moment later, so each callback is
        // passed on from this device's thread after the link's latency.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            later {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) links.remove(this)
                app.onConnectionStateChange(g, status, newState)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            later { app.onServicesDiscovered(g, status) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            later { app.onMtuChanged(g, mtu, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            later { app.onDescriptorWrite(g, d, status) }
        }

        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) {
            later { app.onPhyUpdate(g, tx, rx, status) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val copy = value.clone()
            later { app.onCharacteristicRead(g, c, copy, status) }
        }

        /**
         * A write is answered 10 ms later on Robolectric's clock, as the other callbacks are, or after 300 ms of wall
         * clock where that clock stands still (while a page is set up): the SDK waits 600 ms of wall clock for a reply.
         */
        private fun answer(call: () -> Unit) {
            val once = AtomicBoolean()
            val run = Runnable { if (once.compareAndSet(false, true)) call() }
            handler.postDelayed(run, 10)
            wallClock.schedule({ handler.post(run) }, 300, TimeUnit.MILLISECONDS)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val data = c.value?.clone() ?: ByteArray(0)
            answer {
                if (refuse(c.uuid, data)) {
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                } else {
                    app.onCharacteristicWrite(g, c, status)
                    onWrite(this, c.uuid, data)
                }
            }
        }

        /** Frames may arrive in several writes. */
        fun frames(data: ByteArray): List<ByteArray> {
            stream.write(data)
            val out = ArrayList<ByteArray>()
            var buf = stream.toByteArray()
            while (true) {
                val start = (0 until buf.size - 1).firstOrNull { buf[it] == 0xA5.toByte() && buf[it + 1] == 0x5A.toByte() } ?: break
                if (buf.size - start < 9) break
                val total = if (legacy) 7 + (buf[start + 4].toInt() and 0xFF)
                else 11 + ((buf[start + 7].toInt() and 0xFF) or ((buf[start + 8].toInt() and 0xFF) shl 8))
                if (buf.size - start < total) break
                out += buf.copyOfRange(start, start + total)
                buf = buf.copyOfRange(start + total, buf.size)
            }
            stream.reset()
            stream.write(buf)
            return out
        }
    }

    private fun onWrite(link: Link, uuid: UUID, data: ByteArray) {
        when (uuid) {
            UART_WRITE -> link.frames(data).forEach { f ->
                if (crc16(f, 2, f.size - 2) == ((f[f.size - 2].toInt() and 0xFF) or ((f[f.size - 1].toInt() and 0xFF) shl 8))) {
                    received += f
                    if (legacy) onLegacyFrame(link, f) else onFrame(link, f)
                }
            }
            ELET_COMMAND -> onEletCommand(link, data)
            ELET_DATA -> elet.write(data)
            OTA_WRITE -> onOtaFrame(link, data)
            DFU_CONTROL -> onDfuControl(link, data)
            DFU_PACKET -> {
                dfuObjects[dfuCurrent].write(data)
                if (dfuPrn > 0 && ++dfuPackets % dfuPrn == 0) link.notify(DFU_CONTROL, dfuChecksum(0x03))
            }
        }
    }

    private fun onFrame(link: Link, f: ByteArray) {
        val target = f[3].toInt() and 0xFF
        val type = (f[5].toInt() and 0xFF) shr 5
        val id = (f[4].toInt() and 0xFF) or ((f[5].toInt() and 0x1F) shl 8)
        val payload = f.copyOfRange(9, f.size - 2)
        fun reply(replyType: Int, replyId: Int, data: ByteArray) = link.notify(UART_NOTIFY, frame(target, replyType, replyId, data))
        val indexed = id == 0x1F || id == 0x20
        val key = if (indexed && payload.isNotEmpty()) "$id/${payload[0].toInt() and 0xFF}" else "$id"
        when (type) {
            2 -> reply(4, id, when {
                indexed -> byteArrayOf(payload[0]) + (params[key] ?: byteArrayOf(0, 0))
                id == 0x26 -> byteArrayOf(payload[0]) + (params["38/${payload[0]}"] ?: byteArrayOf(0x01, 0x01))
                id == 0x41 -> byteArrayOf(0)
                id == 0x51 -> le(angles[0].toLong(), 2) + le(angles[2].toLong(), 2)
                else -> params[key] ?: byteArrayOf(0, 0)
            })
            1 -> when {
                id == 0x10 && target != 0x06 -> {
                    akFirmwareType = payload[0].toInt()
                    akBlocks.clear()
                    reply(3, 0x10, byteArrayOf(0))
                }
                id == 0x11 -> {
                    akBlocks[(payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8)] = payload.copyOfRange(2, payload.size)
                    reply(3, 0x11, payload.copyOfRange(0, 2))
                }
                id == 0x13 -> {
                    val complete = akBlocks.isNotEmpty() && (0 until akBlocks.size).all { akBlocks.containsKey(it) }
                    reply(3, 0x13, byteArrayOf(if (complete) 0 else 0x08))
                    if (complete) {
                        firmware["ak-file"] = (0 until akBlocks.size).fold(ByteArray(0)) { acc, i -> acc + akBlocks[i]!! }
                        takenFirmwareVersion?.let { params["31/127"] = it }
                        // the gimbal family reports the finished upgrade; other boards ask for the SHA-256
                        handler.postDelayed({ reply(0, if (akFirmwareType in listOf(1, 9, 11)) 0x3A else 0x4E, byteArrayOf(0)) }, 100)
                    }
                }
                id == 0x10 -> reply(3, 0x10, byteArrayOf(0))
                id == 0x31 -> {
                    defaults()
                    reply(3, id, byteArrayOf(0))
                }
                id == 0x42 -> {
                    reply(3, 0x42, byteArrayOf(if (refuseUrl) 1 else 0))
                    if (!refuseUrl) {
                        firmware["url"] = payload
                        listOf(50, 100).forEachIndexed { i, percent ->
                            handler.postDelayed({ reply(0, 0x43, byteArrayOf(1, 1, 0) + le(percent.toLong(), 2)) }, 100L * (i + 1))
                        }
                        handler.postDelayed({ reply(0, 0x3A, byteArrayOf(0)) }, 300)
                    }
                }
                id == 0x5D -> {
                    // turns one axis to the angle (tenths of a degree) and reports the arrival
                    angles[payload[0].toInt()] = 10 * ((payload[1].toInt() and 0xFF) or (payload[2].toInt() shl 8))
                    reply(3, id, byteArrayOf(payload[0], 0))
                    handler.postDelayed({ reply(0, 0x5D, byteArrayOf(payload[0], 0)) }, 100)
                }
                else -> {
                    params[key] = if (indexed) payload.copyOfRange(1, payload.size) else payload
                    reply(3, id, if (indexed) byteArrayOf(payload[0], 0) else byteArrayOf(0))
                    when (id) {
                        // the Wi-Fi module joins the network once it has the password
                        0x0D -> if (wifiPassword == null || wifiPassword == String(payload)) handler.postDelayed({
                            params["4"] = byteArrayOf(1, 0, 0) + (params["12"] ?: ByteArray(0))
                            reply(0, 0x04, byteArrayOf(1, 0, 0))
                        }, 100)
                        // back to the start position (use mode 2), then reported done
                        0x33 -> if (payload[0].toInt() == 2) {
                            angles.fill(0)
                            handler.postDelayed({ reply(0, 0x61, byteArrayOf(0)) }, 100)
                        }
                        // the path runs once it has its points, and stops when the mode is switched off
                        0x58 -> {
                            timelapseRunning = true
                            reply(0, 0x5A, byteArrayOf(1))
                        }
                        0x38 -> if (payload[0].toInt() == 0 && timelapseRunning) {
                            timelapseRunning = false
                            reply(0, 0x5A, byteArrayOf(0))
                        }
                        // a new follow mode (0x32) shows in the state it reports
                        0x32 -> pushState(payload[0].toInt(), angles[1], angles[2], angles[0])
                    }
                }
            }
            0 -> when {
                // a list of the networks the Wi-Fi module sees, one frame each
                id == 0x02 && payload.firstOrNull()?.toInt() == 0x0B -> ssids.forEach { reply(4, 0x0B, it.toByteArray()) }
                id == 0x0E -> joystick(payload)
            }
        }
    }

    /** Turns course and pitch at the speeds of the last joystick command until this one, and reports its attitude if it moved. */
    private fun joystick(payload: ByteArray) {
        val now = System.currentTimeMillis()
        val moved = speeds.any { it != 0 }
        angles[0] += (speeds[0] * (now - speedsSince) / 10).toInt()
        angles[2] += (speeds[1] * (now - speedsSince) / 10).toInt()
        speeds[0] = (payload[1].toInt() and 0xFF) or (payload[2].toInt() shl 8)
        speeds[1] = (payload[3].toInt() and 0xFF) or (payload[4].toInt() shl 8)
        speedsSince = now
        if (moved) pushState(status, angles[1], angles[2], angles[0])
    }

    /** Protocols 0/1: user parameters (02 0E get, 02 0D set, both answered 03 0E) and system parameters (02 06, answered 03 06). */
    private fun onLegacyFrame(link: Link, f: ByteArray) {
        val payload = f.copyOfRange(5, f.size - 2)
        fun reply(type: Int, cmd: Int, data: ByteArray) {
            val r = byteArrayOf(0xA5.toByte(), 0x5A, type.toByte(), cmd.toByte(), data.size.toByte()) + data + byteArrayOf(0, 0)
            val crc = crc16(r, 2, r.size - 2)
            r[r.size - 2] = crc.toByte()
            r[r.size - 1] = (crc shr 8).toByte()
            link.notify(UART_NOTIFY, r)
        }
        val id = payload[0].toInt() and 0xFF
        when ((f[2].toInt() shl 8) or (f[3].toInt() and 0xFF)) {
            0x020D -> {
                params["user/$id"] = payload.copyOfRange(1, payload.size)
                reply(0x03, 0x0E, byteArrayOf(payload[0], 0) + params["user/$id"]!!)
            }
            0x020E -> reply(0x03, 0x0E, byteArrayOf(payload[0], 0) + (params["user/$id"] ?: byteArrayOf(0, 0)))
            0x0206 -> reply(0x03, 0x06, (params["31/$id"] ?: byteArrayOf(0, 0)) + payload[0])
        }
    }

    private fun onEletCommand(link: Link, data: ByteArray) {
        val reply = when (data[0].toInt()) {
            1, 2 -> {
                elet.reset()
                0
            }
            3 -> {
                if (CRC32().apply { update(elet.toByteArray()) }.value.toInt() == int32(data, 1)) {
                    firmware["elet"] = elet.toByteArray()
                    0
                } else 5
            }
            else -> 1
        }
        link.notify(ELET_COMMAND, byteArrayOf(reply.toByte()))
    }

    private fun onOtaFrame(link: Link, data: ByteArray) {
        when (data[0].toInt()) {
            1 -> bairui.reset()
            2 -> bairui.write(data, 3, data.size - 3)
            3 -> {
                if (CRC32().apply { update(bairui.toByteArray()) }.value.toInt() != int32(data, 1)) {
                    link.notify(OTA_ACK, byteArrayOf(3, 1))
                    return
                }
                firmware["bairui"] = bairui.toByteArray()
            }
        }
        link.notify(OTA_ACK, byteArrayOf(data[0], 0))
    }

    private fun dfuChecksum(op: Int): ByteArray {
        val bytes = dfuObjects[dfuCurrent].toByteArray()
        val crc = CRC32().apply { update(bytes) }.value
        return byteArrayOf(0x60, op.toByte(), 0x01) + le(bytes.size.toLong(), 4) + le(crc, 4)
    }

    /** Nordic Secure DFU control point: select, create, PRN, checksum and execute. */
    private fun onDfuControl(link: Link, data: ByteArray) {
        handler.removeCallbacks(dfuReset)
        val op = data[0].toInt()
        val response = when (op) {
            0x06 -> {
                dfuCurrent = data[1] - 1
                dfuChecksum(0x06).let { byteArrayOf(0x60, 0x06, 0x01) + le(if (dfuCurrent == 0) 256 else 4096, 4) + it.copyOfRange(3, 11) }
            }
            0x01 -> {
                dfuCurrent = data[1] - 1
                if (dfuCurrent == 0) dfuObjects[0].reset()
                byteArrayOf(0x60, 0x01, 0x01)
            }
            0x02 -> {
                dfuPrn = (data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)
                dfuPackets = 0
                byteArrayOf(0x60, 0x02, 0x01)
            }
            0x03 -> dfuChecksum(0x03)
            0x04 -> {
                // the image is activated (and the link dropped) once no further object follows
                if (dfuCurrent == 1) handler.postDelayed(dfuReset, 600)
                byteArrayOf(0x60, 0x04, 0x01)
            }
            else -> byteArrayOf(0x60, op.toByte(), 0x02)
        }
        link.notify(DFU_CONTROL, response)
    }
}
