package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Updates state.unsent for [account]; a failed read or a switch to another account leaves state as
 * it was.
 */
internal suspend fun refreshHeldUnsent(
    model: DutyViewModel,
    account: String,
    waiting: String,
) {
    // The outbox read runs off the main thread.
    val work = withContext(Dispatchers.IO) { fetchUnsentWork(model, account, waiting) }
    if (work == null) return
    // Discard if the account switched during the read.
    if (model.accountId() != account) return
    model._state.update { it.copy(heldUnsent = work) }
}
