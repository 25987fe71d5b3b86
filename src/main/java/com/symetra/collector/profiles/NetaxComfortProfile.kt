/*
 * Declares a 120-cell LFP profile whose ids are all listed here instead of being taken from
 * SharedIds. It overrides cellOffsets and tempOffsets with explicit (id, byte offset) tables. Each
 * table pairs an id from cellIds or tempIds with a position inside that id's data, so one id
 * yields several readings. The table sizes match cellCount and tempCount, 120 and 16.
 */
package com.symetra.collector.profiles

import com.symetra.collector.BatteryProfile

// NetaX Comfort LFP 120 เซลล์ — กำหนด cellOffsets/tempOffsets เอง
object NetaxComfortProfile : BatteryProfile {
    override val id = "netax_comfort"
    override val label = "Neta X — Comfort (120 เซลล์)"

    override val summaryIds = listOf(986, 1360, 1361)

    override val tempIds = (1362..1368).toList()

    /**
     * This gives 32 ids: the range 1328..1357 supplies 30, plus 1429 and 1430.
     */
    override val cellIds = (1328..1357).toList() + listOf(1429, 1430)
    override val cellCount = 120
    override val tempCount = 16
    override val isLfpChemistry = true

    // mapping id → byte offset ของแต่ละเซลล์ (120 ตัว)
    private val cellOffs = listOf(
        1328 to 0, 1328 to 2, 1328 to 4, 1328 to 6,
        1329 to 2, 1329 to 4, 1329 to 6,
        1330 to 0, 1330 to 2, 1330 to 4, 1330 to 6,
        1331 to 0, 1331 to 2, 1331 to 4, 1331 to 6,
        1332 to 0, 1332 to 2, 1332 to 6,
        1333 to 0, 1333 to 2, 1333 to 4, 1333 to 6,
        1334 to 0, 1334 to 2, 1334 to 4, 1334 to 6,
        1335 to 0, 1335 to 2, 1335 to 4, 1335 to 6,
        1336 to 2, 1336 to 4, 1336 to 6,
        1337 to 0, 1337 to 2, 1337 to 4, 1337 to 6,
        1338 to 0, 1338 to 2, 1338 to 4, 1338 to 6,
        1339 to 0, 1339 to 2, 1339 to 4, 1339 to 6,
        1340 to 0, 1340 to 2, 1340 to 4, 1340 to 6,
        1341 to 0, 1341 to 2, 1341 to 4, 1341 to 6,
        1342 to 0, 1342 to 2, 1342 to 4, 1342 to 6,
        1343 to 0, 1343 to 2, 1343 to 4,
        1344 to 0, 1344 to 2, 1344 to 4, 1344 to 6,
        1345 to 0, 1345 to 2, 1345 to 4, 1345 to 6,
        1346 to 0, 1346 to 2, 1346 to 4, 1346 to 6,
        1347 to 0, 1347 to 2, 1347 to 4, 1347 to 6,
        1348 to 0, 1348 to 2, 1348 to 4, 1348 to 6,
        1349 to 0, 1349 to 2, 1349 to 4, 1349 to 6,
        1350 to 0, 1350 to 2, 1350 to 4, 1350 to 6,
        1351 to 0, 1351 to 2, 1351 to 6,
        1352 to 0, 1352 to 2, 1352 to 4, 1352 to 6,
        1353 to 0, 1353 to 2, 1353 to 6,
        1354 to 0, 1354 to 2, 1354 to 4, 1354 to 6,
        1355 to 0, 1355 to 2, 1355 to 4, 1355 to 6,
        1356 to 0, 1356 to 2, 1356 to 4, 1356 to 6,
        1357 to 0, 1357 to 2, 1357 to 4, 1357 to 6,
        1429 to 0, 1429 to 2, 1429 to 4, 1429 to 6,
        1430 to 0, 1430 to 2
    )

    /**
     * Offsets are even values from 0 to 6. An id may skip a slot: 1329 has no 0, 1332 has no 4,
     * and 1430 stops at 2. So each id has two to four entries, and the total is exactly 120.
     */
    override val cellOffsets: List<Pair<Int, Int>> = cellOffs

    // mapping id → byte offset ของอุณหภูมิ (16 ตัว)
    private val tempOffs = listOf(
        1362 to 6, 1362 to 7,
        1363 to 4, 1363 to 5,
        1364 to 2, 1364 to 3,
        1365 to 0, 1365 to 1, 1365 to 6, 1365 to 7,
        1366 to 4, 1366 to 5,
        1367 to 2, 1367 to 3,
        1368 to 0, 1368 to 1
    )

    /**
     * Temperature offsets are consecutive bytes paired per id. Only 1365 gives four readings (0,
     * 1, 6, 7), and the other six ids give two each, for a total of 16.
     */
    override val tempOffsets: List<Pair<Int, Int>> = tempOffs
}
