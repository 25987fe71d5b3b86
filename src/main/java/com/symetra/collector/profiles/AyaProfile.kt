/*
 * Declares a 108-cell LFP pack as a BatteryProfile. Summary ids come from SharedIds, and the
 * temperature and cell ids are listed here. cellOffsets and tempOffsets are not overridden, so
 * they keep the BatteryProfile defaults.
 */
package com.symetra.collector.profiles

import com.symetra.collector.BatteryProfile

// AYA / Neta V-II LFP — ใช้ cellOffsets/tempOffsets ค่า default ของ BatteryProfile
object AyaProfile : BatteryProfile {
    override val id = "aya"
    override val label = "Neta V-II / AYA — LFP 36.1 kWh (108 เซลล์)"
    override val summaryIds = SharedIds.SUMMARY
    override val tempIds = listOf(197, 977, 978, 979, 980, 981, 982, 983, 984, 985)
    /**
     * There are 27 ids for 108 cells, written in rows of three with a step of 32 instead of in
     * ascending order.
     */
    override val cellIds = listOf(
        769, 801, 833,
        770, 802, 834,
        771, 803, 835,
        772, 804, 836,
        773, 805, 837,
        774, 806, 838,
        775, 807, 839,
        776, 808, 840,
        777, 809, 841
    )
    override val cellCount = 108
    override val tempCount = 15
    override val isLfpChemistry = true
}
