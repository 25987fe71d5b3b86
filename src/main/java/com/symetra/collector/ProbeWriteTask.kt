/*
 * Runs the write probe over the BLE client, passing true as the second argument.
 */
package com.symetra.collector

suspend fun probeWriteTask(ble: BleClient) = AcTest.probeWrite(ble, true)
