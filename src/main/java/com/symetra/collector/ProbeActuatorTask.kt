/*
 * Runs the actuator probe over the given BLE client and returns its result.
 */
package com.symetra.collector

suspend fun probeActuatorTask(ble: BleClient) = AcTest.probeActuator(ble)
