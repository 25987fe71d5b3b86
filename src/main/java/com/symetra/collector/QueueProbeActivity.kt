/*
 * Checks and times the pending.json backlog kept by Store, running once on creation without a
 * layout and logging one line per step with expected counts and a pass flag. Each step depends on
 * the file the previous one left: a legacy array is read, converted on enqueue, trimmed, polled,
 * replaced by a large array, and finally shared by two instances.
 */
package com.symetra.collector

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import java.io.File

/** Correctness + perf probe for the JSON-Lines backlog queue (run on device, no UI). */
class QueueProbeActivity : Activity() {
    private fun log(msg: String) = Log.i("SymeTra/queue", msg)
    /**
     * Only the timestamp varies between samples, so step 3 can remove single samples by it.
     */
    private fun sample(ts: Long) = PendingSample(ts, 1, "probe", listOf(IdValue(1365, "01F40102030405"), IdValue(1129, "2E1A" + "00".repeat(12))), null)
    private fun real(many: List<IdValue>, ts: Long) = PendingSample(ts, 1, "probe", many, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store(this)
        val f = File(filesDir, "pending.json")

        // 1) legacy whole-array file is read, count preserved
        val legacy = (1..50).map { sample(1_760_000_000_000L + it) }
        // Written straight to the file, bypassing Store, so Store has to detect the array format
        // itself.
        f.writeText(Gson().toJson(legacy))
        val legacyStartsWithBracket = f.readText().trimStart().startsWith("[")
        val n1 = store.pendingCount()
        log("legacy_read=$legacyStartsWithBracket count=$n1 expect=50 pass=${legacyStartsWithBracket && n1 == 50}")

        // 2) enqueue: count+1, file becomes JSONL
        store.enqueue(sample(1_760_000_000_999L))
        // The file is still an array, so this enqueue rewrites all 51 samples rather than
        // appending one line.
        val afterText = f.readText()
        val n2 = store.pendingCount()
        val lines = afterText.lines().count { it.isNotBlank() }
        log("after_enqueue count=$n2 lines=$lines jsonl=${!afterText.trimStart().startsWith("[")} pass=${n2 == 51 && lines == 51}")

        // 3) removeSynced rewrite path
        store.removeSynced(setOf(1_760_000_000_001L, 1_760_000_000_002L))
        // Removes the samples built from it == 1 and 2, so 51 - 2 = 49 remain.
        val n3 = store.pendingCount()
        val linesAfterRemove = f.readText().lines().count { it.isNotBlank() }
        log("after_remove count=$n3 lines=$linesAfterRemove pass=${n3 == 49 && linesAfterRemove == 49}")

        // 4) idle on-disk poll cost
        var sink = 0
        val t0 = System.nanoTime()
        // The file length does not change between these calls, so every one should be served from
        // the cache.
        repeat(500) { sink = store.pendingCount() }
        val perCallNs = (System.nanoTime() - t0) / 500L
        log("pendingCount_500x us_per_call=${perCallNs / 1000L} count=$sink")

        // 5) larger backlog: 2000 samples x 141 cells
        val many = (1..141).map { IdValue(1280 + it, "01F40102030405") }
        val big = (1..2000).map { real(many, 1_760_100_000_000L + it * 16_300L) }
        f.writeText(Gson().toJson(big))
        val tLoad = System.nanoTime()
        // A new instance has no cache, so its first count includes parsing the whole array.
        val s2 = Store(this)
        val nb = s2.pendingCount()
        val loadMs = (System.nanoTime() - tLoad) / 1_000_000L
        val tPoll = System.nanoTime()
        repeat(100) { s2.pendingCount() }
        val pollUs = (System.nanoTime() - tPoll) / 100L / 1000L
        // fresh instance pays full parse on its first call
        var freshMs = 0L
        repeat(3) { val tf = System.nanoTime(); Store(this).pendingCount(); freshMs += (System.nanoTime() - tf) / 1_000_000L }
        log("backlog_2000 count=$nb first_load_ms=$loadMs cached_poll_us=$pollUs old_parse_per_call_ms=${freshMs / 3}")

        // 6) cross-instance invalidation (two Store instances)
        f.delete()
        val writer = Store(this)
        val reader = Store(this)
        writer.pendingCount()
        reader.pendingCount()
        // Both instances have cached an empty list; the append grows the file, so reader's length
        // check fails and it re-parses to 1.
        writer.enqueue(sample(1_760_200_000_000L))
        val seen = reader.pendingCount()
        log("cross_instance enqueue_seen=$seen pass=${seen == 1}")

        f.delete()
        finish()
    }
}
