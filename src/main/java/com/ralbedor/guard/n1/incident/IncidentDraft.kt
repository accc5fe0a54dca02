package com.ralbedor.guard.n1.incident

import com.ralbedor.guard.n1.evidence.CapturedPhoto

/** A draft incident report held locally. */
data class IncidentDraft(
    val localId: String,
    val siteId: String,
    val dutySessionId: String?,
    val title: String,
    val severity: IncidentSeverity,
    val kind: IncidentKind,
    /** Raw NFC/QR payload, if any. */
    val nfcOrQrPayload: String? = null,
    val photoAttached: Boolean,
    /** The photo itself, when one was captured. */
    val photo: CapturedPhoto?,
    val notes: String,
    /** GPS of the draft; null when no location was captured. */
    val lat: Double?,
    val lng: Double?,
    val status: IncidentStatus = IncidentStatus.Open,
    val createdAtEpochMs: Long,
    val serverId: String? = null,
    /** Key of the chosen incident type, or null when none was chosen. */
    val typeKey: String? = null,
) {
    /** Wire form of [severity]. */
    fun severityWire(): String =
        when (severity) {
            // This when must be exhaustive, so a new IncidentSeverity will not compile until it
            // gets a wire string here. Renaming an enum constant leaves these strings unchanged.
            IncidentSeverity.Low -> "low"
            IncidentSeverity.Medium -> "medium"
            IncidentSeverity.High -> "high"
            IncidentSeverity.Sos -> "sos"
        }
}
