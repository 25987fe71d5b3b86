/*
 * Describes a battery pack's layout: cell and temperature counts, and which reading ids hold
 * cells, summaries and temperatures. Implementations also supply the chemistry flag.
 */
package com.symetra.collector

/** แพ็ก/เซลล์: รูปร่างของชุดแบท + เคมี */
interface BatteryProfile {
    val id: String
    val label: String
    val cellCount: Int
    val tempCount: Int
    val cellIds: List<Int>
    val summaryIds: List<Int>
    val tempIds: List<Int>

    /** ค่าเริ่มต้น null */
    val cellOffsets: List<Pair<Int, Int>>? get() = null

    /** ค่าเริ่มต้น null */
    val tempOffsets: List<Pair<Int, Int>>? get() = null

    /** profile ใช้เคมี LFP หรือไม่ */
    val isLfpChemistry: Boolean
}
