/*
 * Keeps settings in a private preferences file and a backlog of PendingSample records in
 * pending.json. Every queue operation holds one lock and goes through readLocked, which returns an
 * in-memory list while the file length equals the length recorded at the last read or write, and
 * otherwise re-parses either a whole JSON array or one object per line. Mutators change that
 * cached list, persist it by appending one line or by rewriting the file through a temp file,
 * record the new length, and increment a version counter that saveQueue, enqueue and clearQueue
 * return.
 */
package com.symetra.collector

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.symetra.collector.profiles.Profiles
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Two-file layout:
 *  - prefs ("symetra"): settings + auth/car/battery (small)
 *  - pending.json: JSON-Lines backlog (one compact JSON object per line) — single-line append
 *    on the add path, full rewrite on the sync/purge paths.
 *
 * An in-memory cache confirmed by the file length avoids re-parsing when the file is unchanged
 * and invalidates across Store instances.
 */
class Store(ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("symetra", Context.MODE_PRIVATE)
    private val queueFile = File(ctx.filesDir, "pending.json")
    private val dataDir = ctx.filesDir
    private val gson = Gson()
    /**
     * Guards cache, cachedLen, legacyArray and every write to the queue file.
     */
    private val lock = Any()

    /** Bumped on every mutation. */
    private val version = AtomicInteger(0)
    /**
     * Incremented by saveQueue, enqueue, clearQueue, bump, and by removeSynced only when it
     * removed something.
     */
    fun version(): Int = version.get()
    fun bump() { version.incrementAndGet() }

    /**
     * The list returned by readLocked; enqueue and removeSynced change it in place, so it always
     * matches what they write.
     */
    private var cache: MutableList<PendingSample>? = null
    /**
     * Starts at -1, which no file length equals, so the first read always parses.
     */
    private var cachedLen: Long = -1L
    /** Last known file shape: true while legacy whole-array until rewritten. */
    private var legacyArray: Boolean = false

    /**
     * Every caller must already hold lock.
     */
    private fun readLocked(): MutableList<PendingSample> {
        val len = runCatching { queueFile.length() }.getOrDefault(-1L)
        // A length match is the only check for freshness; a parse happens on each length change.
        cache?.let { if (len == cachedLen) return it }
        cache = null
        val out = mutableListOf<PendingSample>()
        // A missing or unreadable file reads as empty, which parses to an empty list, since its
        // single blank line is skipped.
        val text = try { if (queueFile.exists()) queueFile.readText() else "" } catch (_: Exception) { "" }
        val trimmed = text.trim()
        // A corrupt array yields an empty list, whereas a corrupt line drops only that one sample.
        if (trimmed.startsWith("[")) {
            legacyArray = true
            try {
                val type = object : TypeToken<List<PendingSample>>() {}.type
                gson.fromJson<List<PendingSample>>(trimmed, type)?.let { out.addAll(it) }
            } catch (_: Exception) {}
        } else {
            trimmed.lineSequence().forEach { line ->
                if (line.isNotBlank()) try { gson.fromJson(line, PendingSample::class.java)?.let { out.add(it) } } catch (_: Exception) {}
            }
        }
        cache = out
        cachedLen = len
        return out
    }

    /**
     * Does not set cache; callers pass the list already held in cache so the two stay equal.
     */
    private fun writeAllLocked(list: List<PendingSample>) {
        val tmp = File(queueFile.parentFile, queueFile.name + ".tmp")
        try {
            tmp.bufferedWriter().use { w -> list.forEach { w.write(gson.toJson(it)); w.write("\n") } }
            // If renaming over the existing file fails, the old file is deleted and the rename
            // tried once more.
            if (!tmp.renameTo(queueFile)) { queueFile.delete(); tmp.renameTo(queueFile) }
            legacyArray = false
            // Records the written length so the next readLocked returns the cache instead of
            // re-parsing; on an exception only the temp file is removed.
            cachedLen = runCatching { queueFile.length() }.getOrDefault(-1L)
        } catch (_: Exception) {
            runCatching { tmp.delete() }
        }
    }

    /** A defensive, independently-mutable copy of the backlog. */
    fun loadQueue(): MutableList<PendingSample> = synchronized(lock) { ArrayList(readLocked()) }

    /** Replace the whole backlog with a copy of [list]. */
    fun saveQueue(list: List<PendingSample>): Int = synchronized(lock) {
        // Copied so later changes to the caller's list do not alter the cache.
        val copy = ArrayList(list)
        cache = copy
        writeAllLocked(copy)
        version.incrementAndGet()
    }

    /** Append one sample as a single line; a legacy whole-array file is rewritten in full instead. */
    fun enqueue(sample: PendingSample): Int = synchronized(lock) {
        // l is the cached list itself, so adding to it updates the cache directly.
        val l = readLocked()
        l.add(sample)
        if (legacyArray) {
            writeAllLocked(l) // one-time migration of the old-format file
        } else try {
            queueFile.appendText(gson.toJson(sample) + "\n")
            // Without this the grown file length would force a full re-parse on the next read.
            cachedLen = runCatching { queueFile.length() }.getOrDefault(-1L)
        } catch (_: Exception) {
            // If the append fails, the whole list, new sample included, is rewritten instead.
            writeAllLocked(l)
        }
        version.incrementAndGet()
    }

    /** Drop exactly the samples the server reported synced, by their PendingSample.ts identity. */
    fun removeSynced(syncedTs: Set<Long>) {
        synchronized(lock) {
            // An empty set returns before any file read and leaves the version unchanged.
            if (syncedTs.isEmpty()) return
            val l = readLocked()
            // Every sample whose ts is in the set is removed, including duplicates; nothing is
            // written if none match.
            if (l.removeAll { it.ts in syncedTs }) { writeAllLocked(l); bump() }
        }
    }

    /**
     * After the first parse this costs one file-length lookup while the file is unchanged.
     */
    fun pendingCount(): Int = synchronized(lock) { readLocked().size }

    /** Bytes occupied by the on-disk backlog queue. */
    fun queueBytes(): Long = synchronized(lock) {
        // Reports 0 when the file is missing or its length cannot be read.
        try { if (queueFile.exists()) queueFile.length() else 0L } catch (_: Exception) { 0L }
    }

    /** Device internal storage this app lives on: (available, total) bytes. Best-effort. */
    fun storage(): Pair<Long, Long> = try {
        // Measures the filesystem holding filesDir; any failure returns 0 to 0.
        val s = StatFs(dataDir.absolutePath); s.availableBytes to s.totalBytes
    } catch (_: Exception) { 0L to 0L }

    /** Clear the backlog. */
    fun clearQueue(): Int = synchronized(lock) { saveQueue(emptyList()) }

    /**
     * The setter strips surrounding whitespace and all trailing slashes, so a value ending in two
     * slashes is stored without them.
     */
    var baseUrl: String
        get() = prefs.getString("baseUrl", DEFAULT_URL) ?: DEFAULT_URL
        set(v) = prefs.edit().putString("baseUrl", v.trim().trimEnd('/')).apply()
    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(v) = prefs.edit().putString("email", v).apply()
    /**
     * Storing null removes the key, so the getter then returns null.
     */
    var cookie: String?
        get() = prefs.getString("cookie", null)
        set(v) = prefs.edit().putString("cookie", v).apply()
    var carId: Int
        get() = prefs.getInt("carId", 0)
        set(v) = prefs.edit().putInt("carId", v).apply()
    var carLabel: String
        get() = prefs.getString("carLabel", "") ?: ""
        set(v) = prefs.edit().putString("carLabel", v).apply()

    var carsCache: String?
        get() = prefs.getString("carsCache", null)
        set(v) = prefs.edit().putString("carsCache", v).apply()
    var carsCacheAt: Long
        get() = prefs.getLong("carsCacheAt", 0L)
        set(v) = prefs.edit().putLong("carsCacheAt", v).apply()

    /**
     * Profiles.idOf is applied both when reading and when writing, so stored and returned ids pass
     * through the same mapping.
     */
    var batteryId: String
        get() = Profiles.idOf(prefs.getString("battery", null))
        set(v) = prefs.edit().putString("battery", Profiles.idOf(v)).apply()
    /**
     * Shares the "battery" key with batteryId but writes v.id without passing it through
     * Profiles.idOf.
     */
    var battery: BatteryProfile
        get() = Profiles.of(batteryId)
        set(v) { prefs.edit().putString("battery", v.id).apply() }
    var deviceAddr: String?
        get() = prefs.getString("deviceAddr", null)
        set(v) = prefs.edit().putString("deviceAddr", v).apply()
    var deviceName: String?
        get() = prefs.getString("deviceName", null)
        set(v) = prefs.edit().putString("deviceName", v).apply()

    var launcherEnabled: Boolean
        get() = prefs.getBoolean("launcherEnabled", false)
        set(v) = prefs.edit().putBoolean("launcherEnabled", v).apply()
    var launcherPkg: String?
        get() = prefs.getString("launcherPkg", null)
        set(v) = prefs.edit().putString("launcherPkg", v).apply()
    var launcherLabel: String?
        get() = prefs.getString("launcherLabel", null)
        set(v) = prefs.edit().putString("launcherLabel", v).apply()
    /**
     * Clamped on write and again on read, so 1000 is stored as 300, and an out-of-range stored
     * value still reads within 5..300.
     */
    var launcherDelaySec: Int
        get() = prefs.getInt("launcherDelaySec", DEFAULT_LAUNCHER_DELAY_SEC).coerceIn(MIN_LAUNCHER_DELAY_SEC, MAX_LAUNCHER_DELAY_SEC)
        set(v) = prefs.edit().putInt("launcherDelaySec", v.coerceIn(MIN_LAUNCHER_DELAY_SEC, MAX_LAUNCHER_DELAY_SEC)).apply()

    var autoStart: Boolean
        get() = prefs.getBoolean("autoStart", true)
        set(v) = prefs.edit().putBoolean("autoStart", v).apply()
    /** Sample period in seconds, clamped to [MIN_INTERVAL_SEC]..[MAX_INTERVAL_SEC]. */
    var intervalSec: Int
        get() = prefs.getInt("intervalSec", DEFAULT_INTERVAL_SEC).coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)
        set(v) = prefs.edit().putInt("intervalSec", v.coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)).apply()

    /**
     * DEFAULT_INTERVAL_SEC equals MIN_INTERVAL_SEC, so an unset interval reads as the shortest
     * allowed period.
     */
    companion object {
        const val DEFAULT_URL = "https://collector-cloud.example"
        const val DEFAULT_INTERVAL_SEC = 5
        const val MIN_INTERVAL_SEC = 5
        const val MAX_INTERVAL_SEC = 600
        const val DEFAULT_LAUNCHER_DELAY_SEC = 15
        const val MIN_LAUNCHER_DELAY_SEC = 5
        const val MAX_LAUNCHER_DELAY_SEC = 300
    }
}
