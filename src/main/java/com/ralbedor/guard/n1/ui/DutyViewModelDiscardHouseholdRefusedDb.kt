/*
 * Discards refused household edits for one unit, scoped to the account id the model reports at
 * call time.
 */
package com.ralbedor.guard.n1.ui

class DutyViewModelDiscardHouseholdRefusedDb(
    private val model: DutyViewModel,
    private val unitId: String,
) {
    suspend fun invoke() {
        model.householdEdits.discardRefused(model.accountId(), unitId)
    }
}
