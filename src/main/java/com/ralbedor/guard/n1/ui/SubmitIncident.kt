/*
 * Turns an incident draft into a create request and sends it to the API. The kind maps Sos to
 * "sos" and every other kind to "incident".
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.IncidentCreateRequest
import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.incident.IncidentDraft
import com.ralbedor.guard.n1.incident.IncidentKind

/**
 * A non-null photo sets photoAttached to true, overriding the draft's own flag. The photo itself
 * is not sent by this call.
 */
private suspend fun DutyViewModel.submitIncident(draft: IncidentDraft, photo: CapturedPhoto?) =
    api.createIncident(draft.toCreateRequest(photo != null))

/** The wire form of [this] draft, sent with its local id as the client event id. */
internal fun IncidentDraft.toCreateRequest(photoAttached: Boolean = this.photoAttached) = IncidentCreateRequest(
    clientEventId = localId, siteId = siteId, title = title, notes = notes, dutySessionId = dutySessionId,
    kind = if (kind == IncidentKind.Sos) "sos" else "incident", severity = severityWire(), lat = lat, lng = lng,
    nfcOrQrPayload = nfcOrQrPayload, photoAttached = photoAttached, typeKey = typeKey,
)
