/*
 * Moves the household refresh and prune onto Dispatchers.IO, suspending the caller until they
 * finish.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [refreshHouseholdEdits] on Dispatchers.IO. */
internal suspend fun refreshHousehold(model: DutyViewModel) {
    withContext(Dispatchers.IO) { refreshHouseholdEdits(model) }
}
