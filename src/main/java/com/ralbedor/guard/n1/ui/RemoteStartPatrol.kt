package com.ralbedor.guard.n1.ui

import android.app.Application
import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.api.PatrolStartResultDto
import com.ralbedor.guard.n1.duty.WorkingShift
import com.ralbedor.guard.n1.patrol.PatrolRoute
import com.ralbedor.guard.n1.patrol.PatrolSession
import com.ralbedor.guard.n1.time.TimeClaim
import java.time.Instant

// The start time comes from the pending round start of this patrol if there is
// one, else from the session's recorded start (when it is positive).
private suspend fun DutyViewModel.remote(
    patrol: PatrolSession,
    route: PatrolRoute,
    duty: WorkingShift.Open,
): ApiResult<PatrolStartResultDto> {
    // A failed read of round starts counts as none; the first start matching this patrol wins.
    val claim =
        runCatching { roundStarts.all(accountId()) }.getOrNull().orEmpty()
            .firstOrNull { it.localPatrolId == patrol.id }
            ?.let { it.startedAt.claim(getApplication<Application>().contentResolver) }
            ?: patrol.startedAtEpochMs?.takeIf { it > 0 }
                ?.let { TimeClaim(Instant.ofEpochMilli(it).toString(), null) }
    // claim is null when neither source yields a time.
    return api.startPatrol(route.siteId, route.id, duty.duty.serverSessionId, patrol.id, claim)
}
