/*
 * Describes the NMC layout by reusing the SharedIds groups and adding only six cell IDs of its
 * own.
 */
package com.symetra.collector.profiles

import com.symetra.collector.BatteryProfile

/** Neta V — NMC, 96 series cells. */
object NmcProfile : BatteryProfile {
    override val id = "nmc"
    override val label = "Neta V — NMC (96 เซลล์)"
    override val summaryIds = SharedIds.SUMMARY
    override val tempIds = SharedIds.TEMP
    /**
     * The 22 common IDs plus these six give 28 cell IDs.
     */
    override val cellIds = SharedIds.CELL_COMMON + listOf(
        1377, 1378, 1379, 1380, 1381, 1382,
    )
    override val cellCount = 96
    override val tempCount = 16
    override val isLfpChemistry = false
}
