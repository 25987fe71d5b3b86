/*
 * Fetches cars via activity.api, turning any thrown exception into a failed Result.
 */
package com.symetra.collector

suspend fun loadCarsResult(activity: MainActivity): Result<List<Api.Car>> {
    return runCatching { activity.api.cars() }
}
