/*
 * Queues one household edit in householdEdits, keyed by the account id the model reports at call
 * time.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.HouseholdEdit

class DutyViewModelEditHousehold2(
    private val model: DutyViewModel,
    private val edit: HouseholdEdit,
) {
    suspend fun invoke() {
        model.householdEdits.queue(model.accountId(), edit)
    }
}
