package com.ralbedor.guard.n1.notices

import com.ralbedor.guard.n1.porter.CachedUnit
import com.ralbedor.guard.n1.porter.CachedUnits
import com.ralbedor.guard.n1.porter.SiteUnit
import java.io.File
import kotlinx.serialization.json.Json

/** File cache of building notices and of the unit list, one JSON file
 *  per id in [dir]. */
class NoticeStore(private val dir: File) {

    /**
     * ignoreUnknownKeys lets files with extra fields still decode.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    /** Caches [state]'s notices for [accountId]. A blank account id is a no-op. */
    fun save(accountId: String, state: NoticesUiState) {
        if (accountId.isBlank()) return
        // mkdirs creates the folder on first save, and writeText replaces any earlier contents.
        dir.mkdirs()
        val stored = StoredNotices(
            fetchedAt = state.fetchedAt,
            notices = state.notices.map {
                StoredNotice(it.id, it.title, it.body, it.endsAt, it.publishedAt)
            },
        )
        // The offline flag is not stored; only fetchedAt and the notices are cached.
        File(dir, "$accountId.json").writeText(json.encodeToString(StoredNotices.serializer(), stored))
    }

    /** The notices last cached for [accountId] (not marked offline), or null if none or unreadable. */
    fun notices(accountId: String): NoticesUiState? {
        val f = File(dir, "$accountId.json")
        if (accountId.isBlank() || !f.isFile) return null
        return runCatching {
            val stored = json.decodeFromString(StoredNotices.serializer(), f.readText())
            NoticesUiState(stored.notices.map { BuildingNotice(it.id, it.title, it.body, it.endsAt, it.publishedAt) }, stored.fetchedAt)
        }.getOrNull()
    }

    /** Caches [units] for [unitId]. A blank id is a no-op. */
    fun save(unitId: String, units: ArrayList<SiteUnit>) {
        if (unitId.isBlank()) return
        dir.mkdirs()
        // This uses the same "<id>.json" naming as the notices cache, so a unit id equal to an
        // account id overwrites that file.
        val file = File(dir, "$unitId.json")
        val stored = CachedUnits(units.map { CachedUnit(it.id, it.label, it.active) })
        file.writeText(json.encodeToString(CachedUnits.serializer(), stored))
    }

    /** Last cached unit list for [unitId], or empty if none or unreadable. */
    fun cached(unitId: String): List<SiteUnit> {
        if (unitId.isBlank()) return emptyList()
        val f = File(dir, "$unitId.json")
        if (!f.isFile) return emptyList()
        return runCatching {
            json.decodeFromString(CachedUnits.serializer(), f.readText()).units.map {
                SiteUnit(it.id, it.label, it.active)
            }
        }.getOrNull() ?: emptyList() // an unreadable cache reads as empty
    }
}
