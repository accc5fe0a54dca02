/*
 * Sends a pending clock-out to the API with its server session id and an optional time claim.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.api.ApiResult
import com.ralbedor.guard.n1.duty.DutySession
import com.ralbedor.guard.n1.time.TimeClaim

internal suspend fun DutyViewModel.clockOutReply(
    pending: DutySession.ClockOutPending,
    claim: TimeClaim?,
) = api.clockOut(pending.serverSessionId, claim)
