package com.ralbedor.guard.n1.incident

import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.duty.GeoPoint
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import kotlin.random.Random

/**
 * Builds incident drafts; GPS is attached only while on duty.
 */
object IncidentFactory {

    /** GPS is tagged only when the duty session is Active with gpsOn and a fix exists. */
    fun gpsIfOnDuty(session: DutySession, point: GeoPoint?): Pair<Double?, Double?> =
        if (session is DutySession.Active && session.gpsOn && point != null) point.latitude to point.longitude
        else null to null

    /** The prefix followed by two random 64-bit values in hex. */
    fun newLocalId(prefix: String): String = "$prefix-${Random.nextLong().toULong().toString(16)}-${Random.nextLong().toULong().toString(16)}"

    /**
     * Reports always start as Medium severity, kind Incident and status Open, with a fresh "inc-"
     * local id. photoAttached comes from photo, so the two cannot disagree.
     */
    fun report(
        siteId: String,
        dutySessionId: String?,
        session: DutySession,
        point: GeoPoint?,
        title: String,
        notes: String,
        photo: CapturedPhoto?,
        createdAtEpochMs: Long,
        typeKey: String? = null,
    ): IncidentDraft {
        // lat and lng are either both set or both null. Off duty, with GPS off, or without a fix,
        // the draft gets no location even when point is given.
        val (lat, lng) = gpsIfOnDuty(session, point)
        return IncidentDraft(
            localId = newLocalId("inc"),
            siteId = siteId,
            dutySessionId = dutySessionId,
            title = title,
            severity = IncidentSeverity.Medium,
            kind = IncidentKind.Incident,
            photoAttached = photo != null,
            photo = photo,
            notes = notes,
            lat = lat,
            lng = lng,
            createdAtEpochMs = createdAtEpochMs,
            typeKey = typeKey,
        )
    }
}
