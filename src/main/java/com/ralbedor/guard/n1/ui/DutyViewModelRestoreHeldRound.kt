package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.duty.DutySession.ClockInUnconfirmed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the held round off the main thread and publishes it only while the
 * same account is signed in and the same shift is still waiting for its
 * clock-in to be confirmed.
 */
private class DutyViewModelRestoreHeldRound(
    private val model: DutyViewModel,
    private val account: String,
    private val shiftId: String,
) {
    suspend fun run() {
        val (saved, route) =
            withContext(Dispatchers.IO) {
                DutyViewModelRestoreHeldRoundLoad(model, account, shiftId).run()
            }
        if (saved == null) return
        // Checked only after the load returns, because the signed-in account and the session can
        // change while the IO work is suspended.
        if (model.accountId() != account) return
        val unconfirmed = model._state.value.session as? ClockInUnconfirmed
        if (unconfirmed?.shiftId == shiftId) {
            model.publishResumedRound(saved, route)
        }
    }
}
