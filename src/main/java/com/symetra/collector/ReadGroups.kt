package com.symetra.collector

import com.symetra.collector.profiles.Profiles

/** The IDs polled, batched per request. Chemistry is resolved at runtime from the battery profile. */
object ReadGroups {
    /** Battery profile used on the decode path. */
    @Volatile var currentBatteryForDecode: BatteryProfile = default()

    /**
     * The profile Profiles gives for a null id.
     */
    fun default(): BatteryProfile = Profiles.of(null)
    fun of(id: String?): BatteryProfile = Profiles.of(id)

    /** Poll IDs for a profile (summary ids, temp ids, chemistry cell ids). */
    fun summary(p: BatteryProfile): List<Int> = p.summaryIds
    fun temp(p: BatteryProfile): List<Int> = p.tempIds
    fun cell(p: BatteryProfile): List<Int> = p.cellIds

    /** Read batches for a profile: summary, temp, then cell ids in chunks of 26. */
    fun batches(p: BatteryProfile): List<List<Int>> = buildList {
        // Order is summary, temp, then cell ids in chunks of 26. Here 141 cell ids give 5 chunks
        // of 26 and one of 11, so 8 batches.
        add(summary(p)); add(temp(p)); for (c in cell(p).chunked(26)) add(c)
    }
}
