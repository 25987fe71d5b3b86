/*
 * Registers every known profile and maps a stored id string to one of them, so callers never
 * receive null.
 */
package com.symetra.collector.profiles

import com.symetra.collector.BatteryProfile

object Profiles {
    val ALL: List<BatteryProfile> = listOf(
        NmcProfile, LfpProfile, AyaProfile, NetaxComfortProfile, NetaxSmartProfile,
    )

    val ids: List<String> get() = ALL.map { it.id }
    const val DEFAULT_ID = "nmc"

    private val byId = ALL.associateBy { it.id }

    /** Resolve an id, falling back to the default for null/unknown. */
    fun idOf(value: String?): String = if (value != null && byId.containsKey(value)) value else DEFAULT_ID

    /**
     * Both lookups go through idOf, and getValue cannot fail because DEFAULT_ID is NmcProfile's
     * id; for example, null or "abc" returns NmcProfile.
     */
    fun of(value: String?): BatteryProfile = byId.getValue(idOf(value))

    fun ofId(id: String): BatteryProfile = byId.getValue(idOf(id))
}
