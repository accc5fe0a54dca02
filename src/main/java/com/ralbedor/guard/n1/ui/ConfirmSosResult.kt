/*
 * Sends an SOS built from the incident draft, returning the API result.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.incident.IncidentDraft

internal suspend fun confirmSosResult(model: DutyViewModel, draft: IncidentDraft) =
    model.api.createSos(draft.toCreateRequest())
