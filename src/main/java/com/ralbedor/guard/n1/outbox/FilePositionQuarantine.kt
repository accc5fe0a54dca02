/*
 * Keeps a capped, week-long record of discarded GPS points in a JSON-lines file, one point per
 * line. A mutex serializes load and add; the first read fills an in-memory cache that later calls
 * reuse, and every read or write republishes the entry count on the state flow. Saves go to a temp
 * file renamed over the target, with a copy fallback if the rename fails.
 */
package com.ralbedor.guard.n1.outbox

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FilePositionQuarantine(private val file: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val lock = Mutex()
    private var loaded: List<QuarantinedPoint>? = null
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() }
    suspend fun load(): List<QuarantinedPoint> = lock.withLock { entries() }
    suspend fun add(points: List<QuarantinedPoint>) {
        if (points.isEmpty()) return
        // takeLast keeps list order, stored entries first, so with 990 recent entries and 20 new
        // points the 10 oldest stored ones drop.
        lock.withLock {
            // keep only points from the last seven days, at most the last 1000
            write((entries() + points).filter { it.quarantinedAtEpochMs >= nowEpochMs() - 604_800_000L }.takeLast(1000))
        }
    }
    /**
     * An undecodable line is skipped on its own; if the whole read throws, an empty list is cached
     * like any other result.
     */
    private fun entries(): List<QuarantinedPoint> = loaded ?: runCatching {
        if (!file.exists()) emptyList() else file.readLines().mapNotNull { runCatching { json.decodeFromString<QuarantinedPoint>(it) }.getOrNull() }
            .filter { it.quarantinedAtEpochMs >= nowEpochMs() - 604_800_000L }
    }.getOrElse { Log.w(TAG, "could not read discarded GPS points", it); emptyList() }.also { loaded = it; _count.value = it.size }
    /**
     * Cache and count change before the disk write, so they show the new list even when saving
     * fails.
     */
    private fun write(entries: List<QuarantinedPoint>) { loaded = entries; _count.value = entries.size; runCatching { file.parentFile?.mkdirs(); val temp = File(file.parentFile, "${file.name}.tmp"); temp.writeText(entries.joinToString("") { json.encodeToString(it) + "\n" }); if (!temp.renameTo(file)) { file.writeText(temp.readText()); temp.delete() } }.onFailure { Log.w(TAG, "could not save discarded GPS points", it) } }
    companion object {
        private const val TAG = "PositionQuarantine"
        @Volatile private var instance: FilePositionQuarantine? = null

        /**
         * The volatile field and the second check under synchronized keep racing callers from
         * building two caches over one file.
         */
        fun get(context: Context): FilePositionQuarantine = instance ?: synchronized(this) {
            instance ?: FilePositionQuarantine(
                File(context.applicationContext.filesDir, "gps_points_discarded.jsonl"),
            ).also { created -> instance = created }
        }
    }
}
