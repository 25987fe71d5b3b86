/*
 * Builds and parses the length-prefixed, checksummed frames exchanged with a Bluetooth LE adapter.
 * Outgoing requests go through buildFrame, which adds a command byte, a two-byte big-endian length
 * and a trailing additive checksum around a payload; chunk then splits the result into writes of
 * at most 20 bytes. Incoming bytes are fed to FrameParser, which reassembles and validates frames,
 * and decodeResponse turns a frame payload into a Reading. The precomputed frames are built once,
 * when the object initializes, using buildFrame and buildUdsFrame.
 */
package com.symetra.collector

object Protocol {
    // ---- transport profiles ----
    data class GattProfile(val service: String, val write: String, val notify: String)
    /**
     * Each profile holds the service, write-characteristic and notify-characteristic UUIDs; in the
     * first profile, writing and notifying share a single characteristic.
     */
    val GATT_PROFILES = listOf(
        GattProfile("0000ffe0-0000-1000-8000-00805f9b34fb",
                    "0000ffe1-0000-1000-8000-00805f9b34fb",
                    "0000ffe1-0000-1000-8000-00805f9b34fb"),
        GattProfile("0000ffff-0000-1000-8000-00805f9b34fb",
                    "0000ff01-0000-1000-8000-00805f9b34fb",
                    "0000ff02-0000-1000-8000-00805f9b34fb")
    )

    // ---- commands ----
    const val CMD_HANDSHAKE = 0x80
    const val CMD_SESSION = 0xC4
    const val CMD_READ = 0xE5
    const val CMD_DATA = 0xE0
    const val CMD_KEEPALIVE = 0x92

    /**
     * A rate travels big-endian in the first two bytes of a read-request payload, and
     * buildReadRequest defaults to RATE_500MS.
     */
    const val RATE_500MS = 0x01F4
    const val RATE_3S    = 0x0BB8
    const val RATE_5S    = 0x1388

    const val PRIME_READ_ID = 0x0541

    // zero-length handshake payloads, one per tag
    val HANDSHAKE_PAYLOADS = listOf(0x060E, 0x030B, 0x0109).map { ByteArray(0) }

    // address-switch frames
    val FRAME_SWITCH_SNIFF   = buildFrame(CMD_HANDSHAKE, ByteArray(0))
    val FRAME_SWITCH_VEHICLE = buildFrame(CMD_HANDSHAKE, ByteArray(0))
    val FRAME_SWITCH_BMS     = buildFrame(CMD_HANDSHAKE, ByteArray(0))

    // ---- checksum ----
    fun checksum(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): Int {
        var s = 0
        for (i in from until to) s = (s + (bytes[i].toInt() and 0xFF)) and 0xFF
        return s
    }

    /**
     * The frame layout is cmd, length hi, length lo, payload, checksum, where the length counts
     * the whole frame including header and checksum. CMD_HANDSHAKE with an empty payload gives 80
     * 00 04 84, since 0x80+0x00+0x04 = 0x84. Lengths above 0xFFFF are truncated in the header.
     */
    fun buildFrame(cmd: Int, payload: ByteArray): ByteArray {
        val len = payload.size + 4
        val out = ByteArray(len)
        out[0] = (cmd and 0xFF).toByte()
        out[1] = ((len shr 8) and 0xFF).toByte()
        out[2] = (len and 0xFF).toByte()
        payload.copyInto(out, 3)
        out[len - 1] = checksum(out, 0, len - 1).toByte()
        return out
    }

    /**
     * Splits the frame into consecutive pieces of at most size bytes, with the last piece possibly
     * shorter; a 45-byte frame gives 20, 20 and 5. A frame that already fits is returned as the
     * same array, not a copy.
     */
    fun chunk(frame: ByteArray, size: Int = 20): List<ByteArray> {
        if (frame.size <= size) return listOf(frame)
        return (frame.indices step size).map { frame.copyOfRange(it, minOf(it + size, frame.size)) }
    }

    // ---- CMD_READ request: [rateHi, rateLo, 0x00, count, count, 0x00, 0x00, then 4 bytes/id] ----
    fun buildReadRequest(ids: List<Int>, rate: Int = RATE_500MS): ByteArray {
        // The id count goes into payload bytes 3 and 4 masked to 8 bits, so more than 255 ids wrap
        // around; bytes 5 and 6 stay zero from array initialization. One id gives an 11-byte
        // payload and a 15-byte frame.
        val n = ids.size
        val payload = ByteArray(7 + n * 4)
        payload[0] = ((rate shr 8) and 0xFF).toByte()
        payload[1] = (rate and 0xFF).toByte()
        payload[2] = 0x00
        payload[3] = (n and 0xFF).toByte()
        payload[4] = (n and 0xFF).toByte()
        var p = 7
        // Each id takes four bytes: big-endian in the first two and zero in the last two.
        for (id in ids) {
            payload[p] = ((id shr 8) and 0xFF).toByte()
            payload[p + 1] = (id and 0xFF).toByte()
            payload[p + 2] = 0x00
            payload[p + 3] = 0x00
            p += 4
        }
        return buildFrame(CMD_READ, payload)
    }

    /**
     * len is the full frame length as received, while payload excludes the three header bytes and
     * the checksum byte.
     */
    data class Frame(val cmd: Int, val len: Int, val payload: ByteArray, val checksum: Int)

    // ---- frame reassembler ----
    class FrameParser {
        /**
         * Holds the bytes not yet consumed by a complete frame, carried over between push calls.
         */
        private var buf = ByteArray(0)

        /**
         * Appends the chunk, then scans from the start for frames; when a checksum fails, the scan
         * treats the byte as noise and moves on by one byte to resynchronize. An incomplete frame
         * stops the scan, so its bytes wait for the next chunk.
         */
        fun push(chunk: ByteArray): List<Frame> {
            buf += chunk
            val out = mutableListOf<Frame>()
            var i = 0
            while (i + 4 <= buf.size) {
                val len = ((buf[i+1].toInt() and 0xFF) shl 8) or (buf[i+2].toInt() and 0xFF)
                // A length below the 4-byte minimum can't start a frame, so that byte is skipped.
                if (len < 4) { i++; continue }
                if (i + len > buf.size) break
                val slice = buf.copyOfRange(i, i + len)
                val sum = checksum(slice, 0, len - 1)
                if (sum != (slice[len-1].toInt() and 0xFF)) { i++; continue }
                out.add(Frame(slice[0].toInt() and 0xFF, len, slice.copyOfRange(3, len - 1),
                              slice[len-1].toInt() and 0xFF))
                i += len
            }
            // Bytes skipped before index i are dropped; only the unscanned tail is kept.
            buf = if (i < buf.size) buf.copyOfRange(i, buf.size) else ByteArray(0)
            return out
        }

        /**
         * Discards any partial frame, so the next push starts from an empty buffer.
         */
        fun reset() { buf = ByteArray(0) }
    }

    // ---- response decoder ----
    data class Reading(val id: Int, val raw: ByteArray, val u16: Int, val u32: Long) {
        val hex get() = raw.joinToString("") { "%02X".format(it) }
        /**
         * A data class would compare ByteArray fields by reference, so equality and hashing go
         * through the hex string instead, which makes readings with the same id and bytes equal.
         */
        override fun equals(other: Any?) = other is Reading && other.id == id && other.hex == hex
        override fun hashCode(): Int = id * 31 + hex.hashCode()
    }

    /**
     * The payload layout is data length, id hi, id lo, then data; anything past 3 + dlen is
     * ignored, and at most one Reading is returned. Payloads under 4 bytes, or with a data length
     * larger than what follows, yield an empty list.
     */
    fun decodeResponse(payload: ByteArray): List<Reading> {
        if (payload.size < 4) return emptyList()
        val dlen = payload[0].toInt() and 0xFF
        if (3 + dlen > payload.size) return emptyList()
        val id = ((payload[1].toInt() and 0xFF) shl 8) or (payload[2].toInt() and 0xFF)
        val raw = payload.copyOfRange(3, 3 + dlen)
        // Missing bytes read as zero, so a one-byte value 0x12 gives u16 0x1200 and u32
        // 0x12000000.
        fun byteAt(i: Int): Int = if (i < raw.size) raw[i].toInt() and 0xFF else 0
        val u16 = (byteAt(0) shl 8) or byteAt(1)
        val u32 = (byteAt(0).toLong() shl 24) or
                  (byteAt(1).toLong() shl 16) or
                  (byteAt(2).toLong() shl 8) or
                  byteAt(3).toLong()
        return listOf(Reading(id, raw, u16, u32))
    }

    // ---- UDS frames wrapped in CMD_DATA (0xE0) ----
    val FRAME_BMS_ENTER   = buildUdsFrame(0x0706, ByteArray(0))
    val FRAME_BMS_INLET   = buildUdsFrame(0x0706, ByteArray(0))
    val FRAME_BMS_OUTLET  = buildUdsFrame(0x0706, ByteArray(0))
    val FRAME_BMS_12V     = buildUdsFrame(0x0706, ByteArray(0))
    val FRAME_BMS_ODO     = buildUdsFrame(0x0706, ByteArray(0))

    val FRAME_VCU_ENTER   = buildUdsFrame(0x07E2, ByteArray(0))
    val FRAME_VCU_ODO     = buildUdsFrame(0x07E2, ByteArray(0))
    val FRAME_VCU_12V     = buildUdsFrame(0x07E2, ByteArray(0))

    val FRAME_MCU_ENTER   = buildUdsFrame(0x0707, ByteArray(0))
    val FRAME_MCU_RPM     = buildUdsFrame(0x0707, ByteArray(0))
    val FRAME_MCU_TEMP    = buildUdsFrame(0x0707, ByteArray(0))
    val FRAME_MCU_INV_TEMP= buildUdsFrame(0x0707, ByteArray(0))

    val FRAME_DCDC_ENTER  = buildUdsFrame(0x072E, ByteArray(0))
    val FRAME_DCDC_12V    = buildUdsFrame(0x072E, ByteArray(0))

    // CLM
    val FRAME_SWITCH_CLM  = buildFrame(CMD_HANDSHAKE, ByteArray(0))
    val FRAME_CLM_ENTER   = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_STATUS  = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_BLOWER  = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_AC_OFF  = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_AC_ON   = buildUdsFrame(0x074B, ByteArray(0))
    // Actuator control sequence
    val FRAME_CLM_ACT_SEED = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_ACT_KEY  = buildUdsFrame(0x074B, ByteArray(0))
    val FRAME_CLM_ACT_007  = buildUdsFrame(0x074B, ByteArray(0))

    /**
     * The UDS payload may be at most 8 bytes, since copyInto throws past index 10; a shorter
     * payload leaves the remaining bytes zero, and every resulting frame is 15 bytes long.
     */
    fun buildUdsFrame(canId: Int, udsPayload: ByteArray): ByteArray {
        // d[0] = 0, d[1..2] = CAN id, UDS payload from d[3]
        val payload = ByteArray(11)
        payload[0] = 0
        payload[1] = ((canId shr 8) and 0xFF).toByte()  // canId hi
        payload[2] = (canId and 0xFF).toByte()           // canId lo
        udsPayload.copyInto(payload, 3)
        return buildFrame(CMD_DATA, payload)
    }
}
