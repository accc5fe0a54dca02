package com.ralbedor.guard.n1.ui

import kotlin.Result

/** Update the incident outbox entry [id] of [account]; a failure comes back in the result. */
private suspend fun DutyViewModel.saveIncidentOutbox(
    id: String,
    account: String,
): Result<Unit> =
    runCatching { incidentOutbox.save(id, account) }
