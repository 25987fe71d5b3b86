/*
 * Posts queued samples one at a time in timestamp order, and stops when the coroutine is
 * cancelled, the collector service starts, or one upload fails. Timestamps of uploaded samples are
 * removed from the store in batches and at the end, and pendingCount is then refreshed. A failure
 * sets lastUploadError, which is cleared only once nothing remains pending.
 */
package com.symetra.collector

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Uploads queued samples oldest first while the collector service is not running.
suspend fun CoroutineScope.syncPendingSamples(activity: MainActivity) {
    val api = Api(activity.store)
    val pending = activity.store.loadQueue().sortedBy { it.ts }
    val synced = hashSetOf<Long>()
    // A positive id from postSample becomes the session for every later sample in this run; until
    // then each sample keeps its own sessionId.
    var sessionId: Long? = null
    for (sample in pending) {
        if (!isActive || CollectorService.running) break
        val result = runCatching { api.postSample(sample.copy(sessionId = sessionId ?: sample.sessionId)) }
        result.fold(
            onSuccess = {
                if (it > 0L) sessionId = it
                synced += sample.ts
                // Flush uploaded samples from the queue in batches.
                if (synced.size >= 100) {
                    activity.store.removeSynced(synced)
                    CollectorService.pendingCount = activity.store.pendingCount()
                    synced.clear()
                }
            },
            onFailure = {
                Log.w("MainActivity", "Offline sync retry paused: ${it.message}")
                CollectorService.lastUploadError = "อัปโหลดไม่ได้: ${activity.describe(it).take(60)}"
                if (synced.isNotEmpty()) activity.store.removeSynced(synced)
                delay(10_000)
            },
        )
        // A failure ends the loop after its 10-second delay; the remaining samples wait for the
        // next call.
        if (result.isFailure) break
    }
    if (synced.isNotEmpty()) activity.store.removeSynced(synced)
    CollectorService.pendingCount = activity.store.pendingCount()
    if (CollectorService.pendingCount == 0) CollectorService.lastUploadError = null
}
