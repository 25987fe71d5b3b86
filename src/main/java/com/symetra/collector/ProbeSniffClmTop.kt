/*
 * Runs probeSniffClm, then appends up to eight frames from AcTest.sniffResult, highest count
 * first, each as "key xcount". An empty map adds a no-frames note instead.
 */
package com.symetra.collector

/** ผล probeSniffClm + top frames ที่เห็นบน bus. */
suspend fun MainActivity.probeSniffClmTop(ble: BleClient): String {
    val s = AcTest.probeSniffClm(ble)
    val seen = AcTest.sniffResult
    val top = seen.entries.sortedByDescending { it.value }.take(8)
        .joinToString("\n") { "${it.key} x${it.value}" }
    return s + (if (seen.isEmpty()) "\n(ไม่เห็น frame บน bus)" else "\n--- top frames ---\n$top")
}
