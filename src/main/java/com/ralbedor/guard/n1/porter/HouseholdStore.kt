package com.ralbedor.guard.n1.porter

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The household roster of each site, one JSON file per site under [dir] (`porter-household`),
 * with the people's photos beside them.
 */
class HouseholdStore(val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The stored roster of [site]; null when none is stored or it can't be read. */
    fun cached(site: String): HouseholdSnapshot? {
        if (site.isBlank()) return null
        val file = File(dir, "$site.json")
        if (!file.isFile) return null
        val stored = runCatching { json.decodeFromString(StoredRoster.serializer(), file.readText()) }.getOrNull()
            ?: return null
        return HouseholdSnapshot(stored.units.map { it.toDomain() }, stored.etag, stored.fetchedAt, stored.canEdit)
    }

    fun save(site: String, snapshot: HouseholdSnapshot) {
        if (site.isBlank()) return
        dir.mkdirs()
        val stored = StoredRoster(snapshot.units.map(StoredUnit::of), snapshot.etag, snapshot.fetchedAt, snapshot.canEdit)
        File(dir, "$site.json").writeText(json.encodeToString(StoredRoster.serializer(), stored))
    }

    /** Forgets every roster and photo. */
    fun clear() {
        dir.deleteRecursively()
    }

    companion object {
        /** The file name of a person's photo; the photo etag keeps an old photo from being shown. */
        fun photoName(personId: String, photoEtag: String): String =
            "photo-" + (personId + "-" + photoEtag).replace(Regex("[^A-Za-z0-9._-]"), "_") + ".jpg"
    }
}
