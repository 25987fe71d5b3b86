/*
 * Runs the read probe over the given BLE client and returns its result.
 */
package com.symetra.collector

suspend fun probeReadTask(ble: BleClient) = AcTest.probeRead(ble)
