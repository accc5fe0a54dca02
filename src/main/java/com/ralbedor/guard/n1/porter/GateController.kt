package com.ralbedor.guard.n1.porter

import java.io.File
import kotlinx.serialization.json.Json

/**
 * The gate cache: one JSON file per site under [dir] (`porter-gate`), holding the site's access
 * points, the chosen one, today's invitations, the day book and the open visits.
 */
class GateController(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Keeps the access points and the chosen one but drops every cached visit; unreadable files are deleted. */
    fun forgetVisitors() {
        val files = dir.listFiles() ?: return
        for (file in files) {
            // A file that can't be read or decoded yields null and is deleted, not rewritten.
            val gate = runCatching { json.decodeFromString(CachedGate.serializer(), file.readText()) }.getOrNull()
            if (gate == null) {
                file.delete()
            } else {
                // The access points and chosenAccessPointId survive. Only the authorized list,
                // day and open are cleared.
                val cleared = gate.copy(authorized = emptyList(), day = null, open = null)
                file.writeText(json.encodeToString(CachedGate.serializer(), cleared))
            }
        }
    }

    fun write(site: String, transform: (CachedGate) -> CachedGate) {
        // A blank key is ignored, so no ".json" file with an empty name is created.
        if (site.isBlank()) return
        dir.mkdirs()
        // read() gives null for a missing or undecodable file, so the transform then starts from
        // an empty gate and overwrites the whole file.
        val updated = transform(read(site) ?: CachedGate())
        File(dir, "$site.json").writeText(json.encodeToString(CachedGate.serializer(), updated))
    }

    /**
     * Returns null for a blank key, a missing file or content that fails to decode. It never
     * throws for bad content.
     */
    fun read(site: String): CachedGate? {
        if (site.isBlank()) return null
        val file = File(dir, "$site.json")
        if (!file.isFile) return null
        return runCatching { json.decodeFromString(CachedGate.serializer(), file.readText()) }.getOrNull()
    }

    fun cached(site: String): GateSnapshot {
        // With no cached file the result is a default GateSnapshot.
        val gate = read(site) ?: return GateSnapshot()
        val accessPoints = gate.accessPoints.map { AccessPoint(it.id, it.name, it.note) }
        val authorized = gate.authorized.map { visit ->
            AuthorizedVisit(
                visit.id, visit.unitId, visit.unitLabel, visit.visitorName, DocType.fromWire(visit.docType),
                visit.docNumber, visit.plate, visit.validFrom, visit.validUntil, visit.fromDesk,
            )
        }
        // Visits that EntryGaps.toVisit can't convert are dropped, so the lists may be shorter
        // than the cached ones.
        val day = gate.day?.let { VisitDay(it.day, it.fetchedAt, it.visits.mapNotNull(EntryGaps::toVisit)) }
        val open = gate.open?.let { OpenVisits(it.fetchedAt, it.visits.mapNotNull(EntryGaps::toVisit)) }
        return GateSnapshot(accessPoints, authorized, gate.chosenAccessPointId, day, open)
    }

    companion object {
        /** The cache form of the access points, as [write] callers store them. */
        fun cachedAccessPoints(points: List<AccessPoint>): List<CachedAccessPoint> =
            points.map { CachedAccessPoint(it.id, it.name, it.note) }

        fun cachedAuthorized(visits: List<AuthorizedVisit>): List<CachedAuthorizedVisit> =
            visits.map {
                CachedAuthorizedVisit(
                    it.id, it.unitId, it.unitLabel, it.visitorName, it.docType?.wire, it.docNumber, it.plate,
                    it.validFrom, it.validUntil, it.fromDesk,
                )
            }
    }
}
