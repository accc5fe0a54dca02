package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession.ClockOutPending

/** The clock-out request is confirmed → fetch the DAR for the server session. */
@kotlin.Suppress(names = ["RedundantSuspendModifier"])
internal suspend fun DutyViewModel.clockOutConfirmed(pending: ClockOutPending) {
    // Only the server session id of the pending clock-out is passed on.
    fetchDarInternal(pending.serverSessionId)
}
