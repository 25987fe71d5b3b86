// Stands in for the BLE diagnostic dongle (FFE0/FFE1 UART) and the car behind it, on Robolectric's Bluetooth shadows.
package stubs.dongle

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic as Chr
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import com.google.gson.Gson
import com.symetra.collector.Protocol
import com.symetra.collector.ReadGroups
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf

object Dongle {
    const val NAME = "SYM-OBD"
    const val ADDRESS = "AA:BB:CC:00:11:22"

    data class PackState(
        val soc: Double, val packV: Double, val current: Double, val soh: Int,
        val cells: List<Double>, val temps: List<Double>,
        val coolantIn: Double, val coolantOut: Double, val aux12v: Double, val odoKm: Double, val rpm: Int,
    )
    private class PackFile(val profileId: String, val pack: PackState)
    private val file by lazy { Gson().fromJson(File("stubs/dongle/pack.json").readText(), PackFile::class.java) }

    @Volatile private var packSet: PackState? = null
    @Volatile private var profileSet: String? = null
    /** Pack state the car reports; defaults to pack.json. */
    var pack: PackState get() = packSet ?: file.pack; set(v) { packSet = v }
    /** Battery profile id whose id/offset layout the answers use; defaults to pack.json ("nmc"). */
    var profileId: String get() = profileSet ?: file.profileId; set(v) { profileSet = v }

    /** Every complete frame the app wrote, in order. */
    val received: List<ByteArray> get() = log
    private val log = CopyOnWriteArrayList<ByteArray>()

    /** CAN ids seen on the bus after a 0x80 switch (used by no profile). */
    val BUS_IDS = listOf(0x0101, 0x0215, 0x0288, 0x0371, 0x04A0)

    private val SVC = UUID.fromString(Protocol.GATT_PROFILES[0].service)
    private val CHR = UUID.fromString(Protocol.GATT_PROFILES[0].write)
    private val CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val parser = Protocol.FrameParser()
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "dongle").apply { isDaemon = true } }
    @Volatile private var session = 0


    /** Enables Bluetooth, advertises [NAME] at [ADDRESS] and answers its GATT connections. Call in each test. */
    fun install(context: Context) {
        session++
        synchronized(parser) { parser.reset() }
        log.clear()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val dev = adapter.getRemoteDevice(ADDRESS)
        shadowOf(dev).setName(NAME)
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, null, -58, System.nanoTime()))
        shadowOf(dev).setGattConnectionInterceptor { g ->
            val c = Chr(CHR, Chr.PROPERTY_READ or Chr.PROPERTY_WRITE or Chr.PROPERTY_WRITE_NO_RESPONSE or Chr.PROPERTY_NOTIFY,
                Chr.PERMISSION_READ or Chr.PERMISSION_WRITE)
            c.addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            val s = BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(c) }
            shadowOf(g).run { addDiscoverableService(s); allowCharacteristicNotification(c); notifyConnection(ADDRESS) }
        }
    }

    /** Called by [ShadowDongleGatt] for each written chunk. */
    internal fun onWrite(g: BluetoothGatt, c: Chr, bytes: ByteArray) {
        for (f in synchronized(parser) { parser.push(bytes) }) {
            log.add(Protocol.buildFrame(f.cmd, f.payload))
            answer(f.cmd, f.payload).forEach { send(g, c, it) }
            // Address switch: the bus chatters for about 2 s.
            if (f.cmd == Protocol.CMD_HANDSHAKE) { val s = session; for (n in 0 until 20) radio.schedule(Runnable {
                if (s == session) for (id in BUS_IDS) send(g, c, reply(id, bytes(n, 0, id shr 8, id and 0xFF, 0x55, 0, 0, 0)))
            }, 100L * n, TimeUnit.MILLISECONDS) }
        }
    }

    /** Reply frames to one frame from the app: an 0xE0 per id read (0xE5), or a UDS negative response naming the CAN id (0xE0). */
    internal fun answer(cmd: Int, p: ByteArray): List<ByteArray> = when {
        cmd == Protocol.CMD_READ && p.size >= 7 -> table(pack, ReadGroups.of(profileId)).let { t ->
            (0 until u8(p[3])).map { 7 + 4 * it }.filter { it + 1 < p.size }
                .map { val id = u8(p[it]) shl 8 or u8(p[it + 1]); reply(id, t[id] ?: ByteArray(8)) }
        }
        cmd == Protocol.CMD_DATA && p.size >= 4 -> listOf(reply(u8(p[1]) shl 8 or u8(p[2]), bytes(0x7F, u8(p[3]), 0x11)))
        else -> emptyList()
    }

    private fun send(g: BluetoothGatt, c: Chr, frame: ByteArray) = radio.execute {
        val s = shadowOf(g)
        if (!s.isClosed) s.gattCallback?.onCharacteristicChanged(g, c, frame)
    }

    private fun u8(b: Byte) = b.toInt() and 0xFF
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun reply(id: Int, raw: ByteArray) = Protocol.buildFrame(Protocol.CMD_DATA, bytes(raw.size, id shr 8, id and 0xFF) + raw)
    private fun uds(id: Int, vararg v: Int) = bytes(3 + v.size, 0x62, id shr 8, id and 0xFF, *v)
    private fun ByteArray.word(at: Int, w: Int) { this[at] = (w shr 8).toByte(); this[at + 1] = w.toByte() }
    private fun temp(t: Double) = t.roundToInt() + 40

    /** Raw answer per reading id, laid out the way Decode reads [p]'s profile. */
    private fun table(s: PackState, p: com.symetra.collector.BatteryProfile): Map<Int, ByteArray> {
        val t = HashMap<Int, ByteArray>()
        fun at(id: Int, size: Int = 8) = t.getOrPut(id) { ByteArray(8) }.let { if (it.size >= size) it else it.copyOf(size).also { b -> t[id] = b } }
        at(0x0469).word(4, (s.soc * 100).roundToInt())
        at(0x046B).run { word(0, ((s.current + 1600) * 20).roundToInt()); word(2, (s.packV * 20).roundToInt()); this[7] = s.soh.toByte() }
        at(0x0472).run { this[4] = s.cells.size.toByte(); this[5] = 1 }
        t[0x2014] = uds(0x2014, temp(s.coolantIn))
        t[0x2015] = uds(0x2015, temp(s.coolantOut))
        val aux = (s.aux12v * 20).roundToInt(); t[0x205A] = uds(0x205A, aux shr 8, aux and 0xFF)
        val odo = (s.odoKm * 10).roundToInt(); t[0x2060] = uds(0x2060, odo shr 16 and 0xFF, odo shr 8 and 0xFF, odo and 0xFF)
        val rpm = s.rpm + 12000; t[0x080A] = uds(0x080A, rpm shr 8 and 0xFF, rpm and 0xFF)
        val mv = s.cells.map { (it * 1000).roundToInt() }
        val cellOffs = p.cellOffsets
        if (cellOffs != null) cellOffs.zip(mv).forEach { (o, w) -> at(o.first, o.second + 2).word(o.second, w) }
        else {
            // Every word is a cell; a leading zero word keeps raw[1] from reading as a 0x62 header.
            val per = maxOf(4, (mv.size + p.cellIds.size - 1) / p.cellIds.size)
            mv.chunked(per).zip(p.cellIds).forEach { (ws, id) -> t[id] = ByteArray(2 + 2 * ws.size).apply { ws.forEachIndexed { i, w -> word(2 + 2 * i, w) } } }
        }
        val tb = s.temps.map(::temp)
        val tempOffs = p.tempOffsets
        if (tempOffs != null) tempOffs.zip(tb).forEach { (o, v) -> at(o.first, o.second + 1)[o.second] = v.toByte() }
        else {
            var rest = tb
            if (p.id == "lfp") { at(0x046C).run { rest.getOrNull(0)?.let { this[4] = it.toByte() }; rest.getOrNull(1)?.let { this[5] = it.toByte() } }; rest = rest.drop(2) }
            val half = (rest.size + 1) / 2
            t[0x0555] = bytes(0, 0, *rest.take(half).toIntArray())
            t[0x0556] = bytes(0, 0, *rest.drop(half).toIntArray())
        }
        return t
    }
}
