package com.symetra.collector

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Climate-control (CLM) diagnostics: send a few frames and report what the dongle answers. */
object AcTest {
    /** Frames seen on the bus during the last sniff: payload hex -> count. */
    @Volatile var sniffResult: Map<String, Int> = emptyMap()

    private const val REPLY_WAIT_MS = 400L
    private const val SNIFF_MS = 3000L

    private val P = Protocol
    private val head = listOf("SWITCH_CLM" to P.FRAME_SWITCH_CLM, "CLM_ENTER" to P.FRAME_CLM_ENTER)

    suspend fun probeRead(ble: BleClient): String = probe(ble, "AC read",
        head + listOf("CLM_STATUS" to P.FRAME_CLM_STATUS, "CLM_BLOWER" to P.FRAME_CLM_BLOWER))

    suspend fun probeWrite(ble: BleClient, on: Boolean): String = probe(ble, "AC write (${if (on) "เปิด" else "ปิด"})",
        head + listOf(if (on) "CLM_AC_ON" to P.FRAME_CLM_AC_ON else "CLM_AC_OFF" to P.FRAME_CLM_AC_OFF))

    suspend fun probeActuator(ble: BleClient): String = probe(ble, "AC actuator",
        head + listOf("ACT_SEED" to P.FRAME_CLM_ACT_SEED, "ACT_KEY" to P.FRAME_CLM_ACT_KEY, "ACT_007" to P.FRAME_CLM_ACT_007))

    suspend fun probeSniff(ble: BleClient): String = probe(ble, "Sniff bus", listOf("SWITCH_SNIFF" to P.FRAME_SWITCH_SNIFF), sniff = true)

    suspend fun probeSniffClm(ble: BleClient): String = probe(ble, "Sniff CLM", listOf("SWITCH_CLM" to P.FRAME_SWITCH_CLM), sniff = true)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    /**
     * Pauses the battery loop, writes each frame and collects the replies that arrive within
     * REPLY_WAIT_MS of it; a sniff then listens SNIFF_MS more and counts every distinct frame.
     * Always switches back to the BMS and resumes the loop.
     */
    private suspend fun probe(ble: BleClient, title: String, frames: List<Pair<String, ByteArray>>, sniff: Boolean = false): String {
        val replies = mutableListOf<ByteArray>() // filled on the BLE callback thread
        val sb = StringBuilder("== $title ==")
        if (sniff) sniffResult = emptyMap()
        ble.stopForSweep()
        ble.onRawFrame = { _, payload -> synchronized(replies) { replies.add(payload.copyOf()) } }
        try {
            for ((name, frame) in frames) {
                val from = synchronized(replies) { replies.size }
                ble.writeFrame(frame)
                delay(REPLY_WAIT_MS)
                val got = synchronized(replies) { replies.subList(from, replies.size).toList() }
                sb.append("\n> $name ${hex(frame)}")
                if (got.isEmpty()) sb.append("\n  (ไม่มีคำตอบ)")
                else got.forEach { sb.append("\n  < ${hex(it)}") }
            }
            if (sniff) {
                delay(SNIFF_MS)
                val counts = LinkedHashMap<String, Int>()
                synchronized(replies) { replies.toList() }.forEach { val k = hex(it); counts[k] = (counts[k] ?: 0) + 1 }
                sniffResult = counts
                sb.append("\nฟัง ${SNIFF_MS / 1000} s: ${counts.values.sum()} frames, ${counts.size} แบบ")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            sb.append("\nผิดพลาด: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            withContext(NonCancellable) {
                runCatching { ble.writeFrame(P.FRAME_SWITCH_BMS) }
                ble.onRawFrame = null
                ble.resumeAfterSweep()
            }
        }
        return sb.toString()
    }
}
