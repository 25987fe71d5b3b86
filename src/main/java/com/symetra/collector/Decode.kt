/*
 * Decodes one polling cycle of DID responses, each a hex string keyed by DID number, into a single
 * Live snapshot of battery and vehicle readings. fromCycle starts from an empty Live and runs the
 * DID decoders in a fixed order, replacing fields through copy, so a later valid decoder
 * overwrites an earlier one for the same field. The battery profile in
 * ReadGroups.currentBatteryForDecode chooses between explicit (DID, offset) positions and generic
 * scans for module temperatures and cell voltages. Raw temperature bytes 0, 0xFF and 40 are
 * treated as no reading throughout.
 */
package com.symetra.collector

/**
 * Decoders that turn raw DID responses (hex strings) into live battery values.
 */
object Decode {
    /**
     * Chunks that are not valid hex are dropped rather than kept as zero, so a bad pair shifts
     * every later byte offset down by one.
     */
    private fun bytes(hex: String) = hex.chunked(2).mapNotNull { it.toIntOrNull(16) }.toIntArray()
    /**
     * Reads a big-endian word from bytes off and off+1, or gives null when off+1 is past the end,
     * so an array shorter than two bytes always gives null; e.g. [0x12, 0x34] at offset 0 gives
     * 4660.
     */
    private fun u16(b: IntArray, off: Int) = if (off in 0..<b.size - 1) (b[off] shl 8) or b[off + 1] else null

    /** Pack size from bytes 4 and 5; a byte outside 1..255 (or missing) gives null. */
    fun packSize(hex: String): Pair<Int?, Int?> {
        val b = bytes(hex)
        // Byte 0 is rejected along with a missing byte, so a zero pack size becomes null.
        val s = b.getOrNull(4)?.takeIf { it in 1..255 }
        val p = b.getOrNull(5)?.takeIf { it in 1..255 }
        return s to p
    }

    /**
     * Every reading is optional, and fromCycle fills in only the fields whose DIDs gave valid
     * data.
     */
    data class Live(
        val soc: Double? = null, val soh: Double? = null, val voltage: Double? = null,
        val current: Double? = null,
        val tempMax: Double? = null, val tempMin: Double? = null,
        val cellMax: Double? = null, val cellMin: Double? = null, val cellCount: Int? = null,
        /** Per-cell voltages (V) in cell order. */
        val cells: List<Double> = emptyList(),
        val temps: List<Double> = emptyList(),
        val coolantInletTemp: Double? = null,
        val coolantOutletTemp: Double? = null,
        val auxBatteryV: Double? = null,
        val odoKm: Double? = null,
        val motorRpm: Int? = null,
    ) {
        /**
         * Only soc, voltage, tempMax and cells count here, so a snapshot holding only SOH,
         * current, coolant or odometer values still reads as empty.
         */
        val isEmpty get() = soc == null && voltage == null && tempMax == null && cells.isEmpty()
    }

    /** Decode one cycle's DID map. */
    fun fromCycle(values: Map<Int, String>): Live {
        var live = Live()
        // Word at byte 4 scaled by 0.01; e.g. 0x1F40 (8000) gives 80.0. 0xFFFF is skipped, but 0
        // passes as 0.0.
        values[0x0469]?.let { u16(bytes(it), 4)?.takeIf { v -> v != 0xFFFF }?.let { v -> live = live.copy(soc = v * 0.01) } }
        values[0x046B]?.let {
            val b = bytes(it)
            // Pack voltage is the word at byte 2 times 0.05 V; e.g. 8000 gives 400.0.
            u16(b, 2)?.takeIf { v -> v !in setOf(0, 0xFFFF) }?.let { v -> live = live.copy(voltage = v * 0.05) }
            // Byte 7 is used as SOH directly, without scaling.
            b.getOrNull(7)?.takeIf { v -> v !in setOf(0, 0xFF) }?.let { v -> live = live.copy(soh = v.toDouble()) }
            // Current is offset so that raw 32000 reads as 0 A; raw 0 gives -1600 A.
            u16(b, 0)?.takeIf { v -> v != 0xFFFF }?.let { v -> live = live.copy(current = v * 0.05 - 1600) }
        }
        values[0x0472]?.let { packSize(it).first?.let { s -> live = live.copy(cellCount = s) } }
        // Both DIDs fill cellCount from the first pack-size byte, and 0x03DA runs second, so it
        // wins when both are present.
        values[0x03DA]?.let { packSize(it).first?.let { s -> live = live.copy(cellCount = s) } }
        values[0x0550]?.let {
            val b = bytes(it)
            // Max/min cell voltages at +0/+3 (16-bit BE, 13-bit mask, 0.001 V per bit).
            u16(b, 0)?.let { v ->
                val mv = (v and 0x1FFF) * 0.001
                // The 13-bit mask caps the value at 8.191 V, and readings of 1 V or less are
                // dropped. The minimum is read from byte 3, so byte 2 is never part of either
                // word.
                if (mv > 1.0) live = live.copy(cellMax = mv)
            }
            u16(b, 3)?.let { v ->
                val mv = (v and 0x1FFF) * 0.001
                if (mv > 1.0) live = live.copy(cellMin = mv)
            }
        }
        values[0x0551]?.let {
            val b = bytes(it)
            // Temps are raw_byte - 40 = °C.
            // Sentinels: 0 = not populated, 0xFF = not available,
            // 40 = the -40 °C offset's zero-point (≡ raw 0).
            b.getOrNull(1)?.let { v ->
                if (v != 0 && v != 0xFF && v != 40 && (v - 40 in -40..60))
                    // A raw byte of 65 gives 25 °C. The range check limits accepted raw bytes to
                    // 41..100 once the sentinels are excluded.
                    live = live.copy(tempMax = (v - 40).toDouble())
            }
            b.getOrNull(0)?.let { v ->
                if (v != 0 && v != 0xFF && v != 40 && (v - 40 in -40..60))
                    live = live.copy(tempMin = (v - 40).toDouble())
            }
        }
        // The profile is read from shared state, so it must be set before this runs.
        val profile = ReadGroups.currentBatteryForDecode
        // Module temps: profile-specified (DID, offset) pairs, else the generic temp DIDs.
        run {
            val temps = ArrayList<Double>()
            val offsets = profile.tempOffsets
            if (offsets != null) {
                for ((did, off) in offsets) {
                    val b = values[did]?.let { bytes(it) } ?: continue
                    if (off >= b.size) continue
                    val raw = b[off]
                    // Same sentinel rule as 0x0551, applied to one byte per configured position;
                    // offsets past the end are skipped.
                    if (raw == 0 || raw == 0xFF || raw == 40) continue
                    val t = raw - 40
                    if (t in -40..60) temps.add(t.toDouble())
                }
            } else {
                // This LFP path takes bytes 4 and 5 of 0x046C with only the sentinel check and no
                // -40..60 range check.
                if (profile.id == "lfp") {
                    values[0x046C]?.let {
                        val b = bytes(it)
                        if (b.size >= 6) {
                            val t1 = b[4]
                            if (t1 != 0 && t1 != 0xFF && t1 != 40) temps.add((t1 - 40).toDouble())
                            val t2 = b[5]
                            if (t2 != 0 && t2 != 0xFF && t2 != 40) temps.add((t2 - 40).toDouble())
                        }
                    }
                }
                // Per-module temps: every byte of 0555/0556.
                intArrayOf(0x0555, 0x0556).forEach { did ->
                    values[did]?.let { bytes(it) }?.forEach { v ->
                        if (v != 0 && v != 0xFF && v != 40 && (v - 40 in -40..60))
                            temps.add((v - 40).toDouble())
                    }
                }
            }
            // When at least one module temperature is valid, its max and min replace the values
            // from 0x0551.
            if (temps.isNotEmpty()) {
                live = live.copy(tempMax = temps.max(), tempMin = temps.min(), temps = temps)
            }
        }
        // Cell voltages: profile-specified (DID, offset) pairs with a 13-bit mask, else
        // every 16-bit BE word (0.001 V per bit) of the profile's cell DIDs.
        run {
            val cellVoltages = ArrayList<Double>()
            val offsets = profile.cellOffsets
            if (offsets != null) {
                for ((did, off) in offsets) {
                    val b = values[did]?.let { bytes(it) } ?: continue
                    // A word is skipped when its offset or the byte after it is out of range.
                    val w = u16(b, off) ?: continue
                    if (w == 0 || w == 0xFFFF) continue
                    val v = (w and 0x1FFF) * 0.001
                    if (v > 1.0) cellVoltages.add(v)
                }
            } else {
            // The generic scan reads whole words without the 13-bit mask and ignores an odd
            // trailing byte; e.g. 0x0FA0 (4000) gives 4.0 V.
            for (did in ReadGroups.cell(profile)) {
                val b = values[did]?.let { bytes(it) } ?: continue
                var off = 0
                while (off + 1 < b.size) {
                    val w = (b[off] shl 8) or b[off + 1]
                    off += 2
                    if (w == 0 || w == 0xFFFF) continue
                    val mv = w * 0.001
                    if (mv > 1.0) cellVoltages.add(mv)
                }
            }
            }
            // cellMax and cellMin from 0x0550 are replaced here. Pack voltage falls back to the
            // sum of cell voltages only when 0x046B gave none.
            if (cellVoltages.isNotEmpty()) {
                live = live.copy(
                    cellMax = cellVoltages.max(),
                    cellMin = cellVoltages.min(),
                    voltage = live.voltage ?: cellVoltages.sum(),
                    cells = cellVoltages,
                )
            }
        }
        // Coolant temps with a 0x62 response header: raw - 40 °C.
        values[0x2014]?.let {
            val b = bytes(it)
            // Byte 1 must be 0x62 and the value sits at byte 4; e.g. raw 0x41 (65) gives 25 °C.
            // Coolant accepts up to 100 °C.
            if (b.size >= 5 && b[1] == 0x62) {
                val c = b[4] - 40
                if (b[4] != 0 && b[4] != 0xFF && c in -40..100) live = live.copy(coolantInletTemp = c.toDouble())
            }
        }
        values[0x2015]?.let {
            val b = bytes(it)
            if (b.size >= 5 && b[1] == 0x62) {
                val c = b[4] - 40
                if (b[4] != 0 && b[4] != 0xFF && c in -40..100) live = live.copy(coolantOutletTemp = c.toDouble())
            }
        }
        values[0x205A]?.let {
            val b = bytes(it)
            if (b.size >= 6 && b[1] == 0x62) {
                // 0x00F0 (240) × 0.05 gives 12.0 V; values outside 5..20 V are dropped.
                val v = ((b[4] shl 8) or b[5]) * 0.05
                if (v in 5.0..20.0) live = live.copy(auxBatteryV = v)
            }
        }
        values[0x2060]?.let {
            val b = bytes(it)
            if (b.size >= 7 && b[1] == 0x62) {
                // A 24-bit word in tenths; e.g. 0x01E240 (123456) gives 12345.6 km.
                val km = ((b[4] shl 16) or (b[5] shl 8) or b[6]) * 0.1
                if (km > 0.0) live = live.copy(odoKm = km)
            }
        }
        // Coolant temps; the byte position depends on whether the 0x62 header is present.
        values[0x0414]?.let {
            val b = bytes(it)
            // Without the 0x62 header, a response of four or more bytes reads byte 3 and a shorter
            // one reads byte 0. An empty response becomes 0, which the sentinel check rejects.
            val raw = if (b.size >= 5 && b[1] == 0x62) {
                b[4]
            } else if (b.size >= 4) {
                b[3]
            } else {
                b.firstOrNull() ?: 0
            }
            if (raw != 0 && raw != 0xFF && raw != 40) {
                val c = raw - 40
                if (c in -40..100) live = live.copy(coolantInletTemp = c.toDouble())
            }
        }
        values[0x0415]?.let {
            val b = bytes(it)
            val raw = if (b.size >= 5 && b[1] == 0x62) {
                b[4]
            } else if (b.size >= 4) {
                b[3]
            } else {
                b.firstOrNull() ?: 0
            }
            if (raw != 0 && raw != 0xFF && raw != 40) {
                val c = raw - 40
                if (c in -40..100) live = live.copy(coolantOutletTemp = c.toDouble())
            }
        }
        // Aux battery voltage: 16-bit BE × 0.05 V. The offset depends on whether
        // the 0x62 response header is present.
        values[0x045A]?.let {
            val b = bytes(it)
            // Under two bytes, return@let leaves auxBatteryV as earlier DIDs set it.
            val (b0, b1) = if (b.size >= 6 && b[1] == 0x62) {
                b[4] to b[5]
            } else if (b.size >= 5) {
                b[3] to b[4]
            } else if (b.size >= 2) {
                b[0] to b[1]
            } else return@let
            val mv = ((b0 shl 8) or b1) * 0.05
            if (mv in 5.0..20.0) live = live.copy(auxBatteryV = mv)
        }
        // Odometer — 3-byte BE, value × 0.1 km.
        values[0x045C]?.let {
            val b = bytes(it)
            // The same header fallback as 0x045A, but with three bytes per reading.
            val (b0, b1, b2) = if (b.size >= 7 && b[1] == 0x62) {
                Triple(b[4], b[5], b[6])
            } else if (b.size >= 6) {
                Triple(b[3], b[4], b[5])
            } else if (b.size >= 3) {
                Triple(b[0], b[1], b[2])
            } else return@let
            val km = ((b0 shl 16) or (b1 shl 8) or b2) * 0.1
            if (km > 0.0) live = live.copy(odoKm = km)
        }
        // Odometer variant: 3-byte BE, already in km.
        values[0xE101]?.let {
            val b = bytes(it)
            if (b.size >= 7 && b[1] == 0x62) {
                // This variant is not scaled, so 123456 raw means 123456 km.
                val km = ((b[4] shl 16) or (b[5] shl 8) or b[6]).toDouble()
                if (km > 0.0) live = live.copy(odoKm = km)
            }
        }
        values[0x0112]?.let {
            val b = bytes(it)
            if (b.size >= 5 && b[1] == 0x62) {
                // A single byte in tenths of a volt; e.g. 0x8C (140) gives 14.0 V. The accepted
                // range here goes up to 25 V.
                val v = b[4] * 0.1
                if (v in 5.0..25.0) live = live.copy(auxBatteryV = v)
            }
        }
        values[0x0905]?.let {
            val b = bytes(it)
            if (b.size >= 6 && b[1] == 0x62) {
                val v = ((b[4] shl 8) or b[5]) * 0.05
                if (v in 5.0..20.0) live = live.copy(auxBatteryV = v)
            }
        }
        // Motor RPM: 16-bit BE with a 12000 offset, clamped at 0.
        values[0x080A]?.let {
            val b = bytes(it)
            if (b.size >= 6 && b[1] == 0x62) {
                // Raw 0x2EE0 (12000) gives 0 rpm, and anything lower is clamped to 0 rather than
                // going negative.
                live = live.copy(motorRpm = maxOf(0, ((b[4] shl 8) or b[5]) - 12000))
            }
        }
        // Coolant temps: raw - 48 °C.
        values[0x0816]?.let {
            val b = bytes(it)
            if (b.size >= 5 && b[1] == 0x62) {
                // These DIDs use an offset of 48 rather than 40 and accept up to 150 °C; e.g. raw
                // 0x64 (100) gives 52 °C.
                val t = (b[4] - 48).toDouble()
                if (t in -40.0..150.0) live = live.copy(coolantInletTemp = t)
            }
        }
        values[0x0817]?.let {
            val b = bytes(it)
            if (b.size >= 5 && b[1] == 0x62) {
                val t = (b[4] - 48).toDouble()
                if (t in -40.0..150.0) live = live.copy(coolantOutletTemp = t)
            }
        }
        // Coolant, auxiliary voltage and odometer fields can each come from several DIDs, and the
        // last valid one in the order above is what the caller sees.
        return live
    }
}
