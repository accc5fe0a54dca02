/*
 * Discards refused household edits for one unit under the current account. Both the account lookup
 * and the discard run on the IO dispatcher rather than the caller's.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DutyViewModelDiscardHouseholdRefusedJob(
    private val model: DutyViewModel,
    private val unitId: String,
) {
    suspend fun invoke() {
        withContext(Dispatchers.IO) {
            model.householdEdits.discardRefused(model.accountId(), unitId)
        }
    }
}
