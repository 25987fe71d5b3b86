/*
 * Holds ID lists that several profiles concatenate into their own, with each hex value's decimal
 * form in a trailing comment.
 */
package com.symetra.collector.profiles

/**
 * ID groups shared by the battery profiles.
 */
internal object SharedIds {
    val VEHICLE_TELEMETRY = listOf(
        0x0112, // 274
        0x0905, // 2309
        0xE101, // 57601
        0x080A, // 2058
        0x0816, // 2070
        0x0817, // 2071
    )
    val BMS_UDS_TELEMETRY = listOf(
        0x2014, // 8212
        0x2015, // 8213
        0x205A, // 8282
        0x2060, // 8288
    )
    /**
     * Concatenation keeps order: 2 + 6 + 4 gives 12 IDs, and SUMMARY prepends six more for 18 in
     * total.
     */
    val TELEMETRY = listOf(0x045A, 0x045C) + VEHICLE_TELEMETRY + BMS_UDS_TELEMETRY

    val SUMMARY = listOf(0x0469, 0x046A, 0x046B, 0x046C, 0x046F, 0x0472) + TELEMETRY
    val TEMP = listOf(0x0555, 0x0556)
    /**
     * 0x0555 and 0x0556 are left out of this list because TEMP holds them.
     */
    val CELL_COMMON = listOf(
        0x0541, 0x0542, 0x0543, 0x0544, 0x0545, 0x0546, 0x0547, 0x0548, 0x0549, 0x054A, 0x054B, 0x054C,
        0x054D, 0x054E, 0x054F, 0x0550, 0x0551, 0x0552, 0x0553, 0x0554, 0x0559, 0x055B,
    )
}
