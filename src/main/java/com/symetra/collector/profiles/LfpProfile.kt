/*
 * Declares a 112-cell LFP profile that reuses the shared summary, temperature and common cell id
 * lists, adding only six cell ids and its own counts.
 */
package com.symetra.collector.profiles

import com.symetra.collector.BatteryProfile

// Neta V LFP 112 เซลล์ — cell ids = CELL_COMMON + 1377..1382
object LfpProfile : BatteryProfile {
    override val id = "lfp"
    override val label = "Neta V — LFP (112 เซลล์)"
    override val summaryIds = SharedIds.SUMMARY
    override val tempIds = SharedIds.TEMP
    /**
     * The six extra ids are appended after CELL_COMMON, so they come last in cellIds.
     */
    override val cellIds = SharedIds.CELL_COMMON + listOf(1377, 1378, 1379, 1380, 1381, 1382)
    override val cellCount = 112
    override val tempCount = 18
    override val isLfpChemistry = true
}
