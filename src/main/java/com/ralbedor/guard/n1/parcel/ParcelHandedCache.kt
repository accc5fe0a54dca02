package com.ralbedor.guard.n1.parcel

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The copy on disk of the parcels handed over today, one `{siteId}.json` file per site in
 * [storeDir], so the handed list still shows offline.
 */
class ParcelHandedCache(val storeDir: File, val json: Json = Json { ignoreUnknownKeys = true }) {

    /** Writes [day] as the site's copy, replacing the one before. A blank site is a no-op. */
    fun save(siteId: String, day: ParcelHandedDay) {
        if (siteId.isBlank()) return
        storeDir.mkdirs()
        val stored = StoredDay(
            day = day.day,
            fetchedAt = day.fetchedAt,
            rows = day.rows.map { StoredRow(it.key, it.unitLabel, it.collectorName, it.collectedAt, it.voided) },
        )
        File(storeDir, "$siteId.json").writeText(json.encodeToString(StoredDay.serializer(), stored))
    }
}
