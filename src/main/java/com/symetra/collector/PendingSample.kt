package com.symetra.collector

// A sample of readings from a car's device, with an optional session id.
data class PendingSample(
    val ts: Long,
    val carId: Int,
    val deviceName: String,
    val readings: List<IdValue>,
    val sessionId: Long? = null
)
