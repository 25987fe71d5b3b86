package com.symetra.collector

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** BLE central that drives one battery-monitor controller. */
class BleClient(
    private val ctx: Context,
    private val battery: BatteryProfile,
    private val onStatus: (String) -> Unit,
    private val onSample: (Map<Int, String>) -> Unit,
    private val onDisconnected: (String) -> Unit,
) {
    private val adapter: BluetoothAdapter? = runCatching {
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }.getOrNull()
    private val parser = Protocol.FrameParser()
    private val writeLock = Mutex()

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    @Volatile var isConnected = false
        private set
    private var connected = false

    private var connectDeferred: CompletableDeferred<Boolean>? = null
    private var mtuDeferred: CompletableDeferred<Boolean>? = null

    private var cycleStart = 0L
    // Filled on the Bluetooth callback thread and read by the cycle, so both are synchronized.
    private val cycle: MutableMap<Int, String> = java.util.Collections.synchronizedMap(LinkedHashMap()) // id -> hex
    private val gotIds: MutableSet<Int> = java.util.Collections.synchronizedSet(HashSet())

    @Volatile private var sessionStarted = false
    /** While true, the auto-poll stops so a bulk pull is the only thing on-air. */
    @Volatile private var sweepHold = false
    @Volatile private var cycleInFlight = false

    /** Sets [deviceName] and returns this client for chaining. */
    fun withDeviceName(name: String): BleClient {
        deviceName = name
        return this
    }
    @Volatile var deviceName: String = ""

    /** Optional tap: every parsed CMD=0xE0 frame (raw payload, for the sweep). */
    var onRawFrame: ((cmd: Int, payload: ByteArray) -> Unit)? = null

    // ── Scan ───────────────────────────────────────────────────────────────
    data class Found(val address: String, val name: String, val rssi: Int)

    private val results = linkedMapOf<String, Found>()
    private var scanCallback: ScanCallback? = null

    /**
     * Start an unfiltered BLE scan.
     *
     * @return a short human-readable reason if the scan could NOT start (Bluetooth
     *   off / unauthorised / scanner busy), or `null` if it started. Callers can
     *   surface this so a failed scan is never mistaken for "no banks nearby".
     */
    @SuppressLint("MissingPermission")
    fun scan(onFound: (List<Found>) -> Unit): String? {
        val a = adapter ?: run {
            onStatus("เครื่องนี้ไม่มี Bluetooth"); return "เครื่องนี้ไม่มี Bluetooth"
        }
        if (!a.isEnabled) {
            onStatus("Bluetooth ปิดอยู่"); return "Bluetooth ปิดอยู่"
        }
        val scanner = try {
            a.bluetoothLeScanner
        } catch (e: SecurityException) {
            onStatus("ไม่มีสิทธิ์เข้าถึง Bluetooth"); return "ไม่มีสิทธิ์เข้าถึง Bluetooth"
        }
        if (scanner == null) {
            onStatus("Bluetooth ยังไม่พร้อม"); return "Bluetooth ยังไม่พร้อม"
        }
        // Only one scan callback is registered at a time.
        stopScan()
        results.clear()
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                val name = result.scanRecord?.deviceName
                    ?: runCatching { dev.name }.getOrNull()
                    ?: ""
                // A blank name doesn't overwrite a name seen earlier for the
                // same device; otherwise fill the name in.
                val prev = results[dev.address]
                // A blank name never replaces a non-blank one already seen for the same address.
                val finalName = when {
                    name.isNotBlank() -> name
                    prev != null -> prev.name
                    else -> ""
                }
                results[dev.address] = Found(dev.address, finalName, result.rssi)
                onFound(results.values.toList())
            }

            override fun onScanFailed(errorCode: Int) {
                onStatus("สแกนไม่สำเร็จ (code $errorCode)")
            }
        }
        scanCallback = cb
        // Low-latency mode reports results as soon as a controller is seen.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            // No ScanFilter: accept any advertiser, including empty-name ones.
            scanner.startScan(null, settings, cb)
            onStatus("กำลังค้นหาอุปกรณ์…")
            return null
        } catch (e: SecurityException) {
            // Cleared so stopScan won't try to stop a callback that never started.
            scanCallback = null
            return "ต้องอนุญาตสิทธิ์ตำแหน่งก่อนจึงจะค้นหาอุปกรณ์ได้"
        } catch (e: IllegalStateException) {
            scanCallback = null
            return "เริ่มค้นหาไม่ได้ — ลองปิด/เปิด Bluetooth"
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // runCatching because the scanner can throw when Bluetooth was turned off or permission
        // was revoked.
        scanCallback?.let { runCatching { adapter?.bluetoothLeScanner?.stopScan(it) } }
        scanCallback = null
    }

    // ── Connect ────────────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    suspend fun connect(address: String): Boolean {
        val a = adapter ?: return false
        val device = a.getRemoteDevice(address)
        // The name can be null for an unnamed or uncached device; the address is shown instead.
        deviceName = device.name ?: address
        onStatus("กำลังเชื่อมต่อ $deviceName…")

        val deferred = CompletableDeferred<Boolean>()
        connectDeferred = deferred
        // autoConnect=false makes a direct connection attempt; TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = device.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)

        val ok = try {
            // Completed true by onServicesDiscovered with GATT_SUCCESS, or false by a disconnect.
            // After 20 s it counts as failure and the link is torn down.
            withTimeout(20_000) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            onStatus("เชื่อมต่อไม่สำเร็จ (timeout)")
            false
        }
        if (!ok) { disconnect(); return false }
        // A disconnect() that ran during the wait leaves gatt null.
        if (gatt == null) return false

        // Request MTU, then pick the transport service.
        requestMtu(131)
        // Channel setup goes ahead after a fixed 300 ms whether or not onMtuChanged has reported.
        delay(300)
        return setupChannels()
    }

    @SuppressLint("MissingPermission")
    private fun requestMtu(mtu: Int) {
        mtuDeferred = CompletableDeferred()
        gatt?.requestMtu(mtu)
    }

    @SuppressLint("MissingPermission")
    private fun setupChannels(): Boolean {
        val g = gatt ?: return false
        // First profile whose service has both the write and notify characteristics wins.
        for (p in Protocol.GATT_PROFILES) {
            // A profile missing its service or either characteristic is skipped for the next one.
            val svc = g.getService(UUID.fromString(p.service)) ?: continue
            val w = svc.getCharacteristic(UUID.fromString(p.write)) ?: continue
            val n = svc.getCharacteristic(UUID.fromString(p.notify)) ?: continue
            writeChar = w
            notifyChar = n
            onStatus("พบช่องสื่อสาร ${p.service.take(8)}")
            g.setCharacteristicNotification(n, true)
            // 0x2902 is the standard Client Characteristic Configuration descriptor.
            // setCharacteristicNotification only routes callbacks locally; writing this descriptor
            // makes the peripheral actually send notifications.
            n.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))?.let { d ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    @Suppress("DEPRECATION")
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(d)
                }
            }
            // Returns true even when the notify characteristic has no 0x2902 descriptor.
            return true
        }
        onStatus("ไม่พบช่อง FFE0/FFFF บนอุปกรณ์นี้")
        return false
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    isConnected = true
                    g?.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isConnected = false
                    // A drop during connect resolves the wait at once instead of waiting out the
                    // 20 s timeout.
                    connectDeferred?.let { if (!it.isCompleted) it.complete(false) }
                    onDisconnected("หลุดการเชื่อมต่อ")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) {
            // Only the first discovery result counts; a later rediscovery can't change the
            // outcome.
            connectDeferred?.let { if (!it.isCompleted) it.complete(status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onMtuChanged(g: BluetoothGatt?, mtu: Int, status: Int) {
            mtuDeferred?.let { if (!it.isCompleted) it.complete(status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handleNotify(value)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            handleNotify(c.value ?: return)
        }
    }

    private fun handleNotify(bytes: ByteArray) {
        // The parser keeps partial frames between notifications, so one push may yield zero, one
        // or several frames.
        for (f in parser.push(bytes)) {
            if (f.cmd == Protocol.CMD_DATA) {
                onRawFrame?.invoke(f.cmd, f.payload)
                Protocol.decodeResponse(f.payload).forEach { r ->
                    // For 0x62 records, key by the BMS's own ID (bytes 2–3)
                    // when it is non-zero, instead of the probe index.
                    var key = r.id
                    if (r.raw.size >= 4 && (r.raw[1].toInt() and 0xFF) == 0x62) {
                        // Big-endian ID from bytes 2–3: raw[2]=0x01 and raw[3]=0x2C give 0x012C
                        // (300). Infix calls bind left to right, so the mask is applied before the
                        // shift.
                        val cid = (r.raw[2].toInt() and 0xFF shl 8) or (r.raw[3].toInt() and 0xFF)
                        if (cid != 0) key = cid
                    }
                    // A later record with the same key overwrites the hex, but the key keeps its
                    // first position in the LinkedHashMap.
                    cycle[key] = r.hex
                    gotIds.add(key)
                }
            }
        }
    }

    // ── Transport ──────────────────────────────────────────────────────────
    @SuppressLint("MissingPermission")
    private suspend fun write(frame: ByteArray) {
        // Held across the chunk delays, so chunks of two frames from the cycle and a sweep never
        // interleave.
        writeLock.withLock {
            val g = gatt ?: return
            val wc = writeChar ?: return
            for (part in Protocol.chunk(frame)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(wc, part, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                } else {
                    @Suppress("DEPRECATION")
                    wc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    @Suppress("DEPRECATION")
                    wc.value = part
                    @Suppress("DEPRECATION")
                    g.writeCharacteristic(wc)
                }
                // Write-without-response gives no acknowledgement, so chunks are paced 20 ms
                // apart.
                delay(20)
            }
        }
    }

    /** Session bootstrap followed by the first read cycle. */
    suspend fun startReading() {
        parser.reset()
        gotIds.clear()
        cycle.clear()

        // Opening 0xC4 frame before the handshake.
        write(Protocol.buildFrame(Protocol.CMD_SESSION, byteArrayOf(0)))
        delay(150)

        // Bootstrap handshake: each payload is followed by a seed read of ID 0x0541.
        for (hs in Protocol.HANDSHAKE_PAYLOADS) {
            // indexOf returns the first match, so identical payloads would show the same step
            // number.
            onStatus("handshake ${Protocol.HANDSHAKE_PAYLOADS.indexOf(hs) + 1}/${Protocol.HANDSHAKE_PAYLOADS.size}")
            write(Protocol.buildFrame(Protocol.CMD_HANDSHAKE, hs)); delay(200)
            // Each handshake step takes about 3.4 s (200 + 3200 ms).
            write(Protocol.buildReadRequest(listOf(Protocol.PRIME_READ_ID), Protocol.RATE_500MS)); delay(3200)
        }
        delay(600)
        // Samples are published only after this point (see the check before onSample).
        sessionStarted = true
        onStatus("เริ่มอ่านค่า…")
        readCycle()
    }

    /**
     * Send a raw frame to the controller during the cell-ID sweep. The battery
     * loop should be paused via [stopForSweep] so the sweep's writes aren't
     * interleaved with the cycle's.
     */
    suspend fun writeFrame(frame: ByteArray) = write(frame)

    /**
     * Pause the auto-poll so a bulk sweep is the only traffic on the link, and
     * wait up to 20 s for any in-flight cycle to finish first so its
     * notifications don't bleed into the sweep's parsed window.
     */
    suspend fun stopForSweep() {
        sweepHold = true
        // Returns after at most 20 s even if a cycle is still running. sweepHold stays true until
        // resumeAfterSweep.
        withTimeoutOrNull(20_000) { while (cycleInFlight) delay(50) }
    }

    fun resumeAfterSweep() { sweepHold = false }

    /** One read cycle: auto-poll, group sweeps, keepalives/BMS, stitch. */
    suspend fun readCycle() {
        cycleInFlight = true
        try {
        gotIds.clear()
        val batches = ReadGroups.batches(battery)

        for (group in batches) {
            // An early return skips the trailer and publishing; records already gathered stay in
            // cycle and are published with the next full cycle.
            if (!isConnected) return
            // A bulk sweep owns the link; stop before its first write so the two
            // never interleave.
            if (sweepHold) return
            // Worst case per group is 6 × (two writes + 700 ms), over 4.2 s.
            for (attempt in 0 until MAX_ATTEMPTS) {
                // Poll before every read request.
                write(Protocol.buildFrame(Protocol.CMD_KEEPALIVE, byteArrayOf(1)))
                write(Protocol.buildReadRequest(group, Protocol.RATE_500MS))
                delay(700)
                // gotIds is cleared at cycle start, so any reply received earlier in this cycle
                // also satisfies the group.
                if (group.all { gotIds.contains(it) }) break
            }
        }

        // BMS-specific trailer on its own command context.
        write(Protocol.FRAME_BMS_ENTER); delay(80)
        write(Protocol.FRAME_BMS_INLET); delay(100)
        write(Protocol.FRAME_BMS_OUTLET); delay(100)
        write(Protocol.FRAME_BMS_12V); delay(100)
        write(Protocol.FRAME_BMS_ODO); delay(100)
        write(Protocol.buildFrame(Protocol.CMD_KEEPALIVE, byteArrayOf(1)))
        delay(600)
        // Vehicle telemetry (VCU + MCU + DC-DC) for the Dashboard tab. Wrapped
        // so a failure on the vehicle side doesn't abort the battery cycle.
        try {
            pollVehicleTelemetry()
        } catch (_: Exception) { /* vehicle telemetry is best-effort */ }
        // Closing keepalive polls.
        repeat(3) {
            write(Protocol.buildFrame(Protocol.CMD_KEEPALIVE, byteArrayOf(1)))
            delay(500)
        }

        if (cycle.isNotEmpty() && sessionStarted) {
            // Copied and cleared under the map's lock, so onSample gets a map that later
            // notifications can't change and none that arrive in between is lost.
            val snapshot = synchronized(cycle) { LinkedHashMap(cycle).also { cycle.clear() } }
            // Only updated when a sample is actually published.
            cycleStart = System.currentTimeMillis()
            onSample(snapshot)
        }
        } finally {
            // Always release the in-flight flag so a crash can't wedge a sweep.
            cycleInFlight = false
        }
    }

    /**
     * Switch the link to the vehicle side and pull VCU, MCU and DC-DC
     * telemetry for the Dashboard tab, then switch back to the BMS.
     */
    private suspend fun pollVehicleTelemetry() {
        write(Protocol.FRAME_SWITCH_VEHICLE); delay(120)

        // Vehicle controller: odometer + 12 V.
        write(Protocol.FRAME_VCU_ENTER); delay(80)
        write(Protocol.FRAME_VCU_ODO); delay(100)
        write(Protocol.FRAME_VCU_12V); delay(100)

        // Motor controller: RPM, temperature, inverter temperature.
        write(Protocol.FRAME_MCU_ENTER); delay(80)
        write(Protocol.FRAME_MCU_RPM); delay(100)
        write(Protocol.FRAME_MCU_TEMP); delay(100)
        write(Protocol.FRAME_MCU_INV_TEMP); delay(100)

        // DC-DC converter: 12 V.
        write(Protocol.FRAME_DCDC_ENTER); delay(80)
        write(Protocol.FRAME_DCDC_12V); delay(100)

        write(Protocol.buildFrame(Protocol.CMD_KEEPALIVE, byteArrayOf(1)))
        delay(600)

        // Return to the battery role so the next cycle starts from the BMS.
        write(Protocol.FRAME_SWITCH_BMS); delay(120)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        isConnected = false
        // Exceptions are swallowed so the fields below are always cleared.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        writeChar = null
        notifyChar = null
    }

    private companion object {
        /** Read requests sent per group before moving on. */
        const val MAX_ATTEMPTS = 6
    }
}
