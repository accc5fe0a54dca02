package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.evidence.CapturedPhoto
import com.ralbedor.guard.n1.incident.IncidentDraft

/**
 * The request only learns whether a photo exists, as a flag.
 */
private suspend fun DutyViewModel.submitIncident(draft: IncidentDraft, photo: CapturedPhoto?) =
    api.createIncident(draft.toCreateRequest(photo != null))
