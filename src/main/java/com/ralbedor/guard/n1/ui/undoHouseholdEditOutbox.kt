/*
 * Undoes clientId's household edit for the current account under a new random UUID.
 */
package com.ralbedor.guard.n1.ui

import java.util.UUID

suspend fun undoHouseholdEditOutbox(c: DutyViewModel, clientId: String) {
    c.householdEdits.undo(c.accountId(), clientId, UUID.randomUUID().toString())
}
