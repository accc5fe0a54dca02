package com.ralbedor.guard.n1.porter

import java.io.File
import kotlinx.serialization.json.Json

/** The blocked list of each site, one JSON file per site under [dir] (`porter-blocked`). */
internal class BlockedListStore(val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The stored list of [site]; null when none is stored or it can't be read. Unknown kinds are dropped. */
    fun cached(site: String): BlockedListSnapshot? {
        if (site.isBlank()) return null
        val file = File(dir, "$site.json")
        if (!file.isFile) return null
        val stored = runCatching { json.decodeFromString(StoredList.serializer(), file.readText()) }.getOrNull()
            ?: return null
        val entries = stored.entries.mapNotNull { e ->
            BlockedKind.fromWire(e.kind)?.let { BlockedEntry(e.id, it, e.value, e.name, e.reason, e.expiresAt) }
        }
        return BlockedListSnapshot(entries, stored.etag, stored.fetchedAt)
    }

    fun save(site: String, snapshot: BlockedListSnapshot) {
        if (site.isBlank()) return
        dir.mkdirs()
        val stored = StoredList(
            snapshot.entries.map { StoredEntry(it.id, it.kind.wire, it.value, it.name, it.reason, it.expiresAt) },
            snapshot.etag,
            snapshot.fetchedAt,
        )
        File(dir, "$site.json").writeText(json.encodeToString(StoredList.serializer(), stored))
    }
}
