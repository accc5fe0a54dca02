/*
 * Undoes the household edit on the IO dispatcher, then calls sendQueued(false) on the caller's
 * dispatcher.
 */
package com.ralbedor.guard.n1.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun undoHouseholdEditOnIo(c: DutyViewModel, clientId: String) {
    withContext(Dispatchers.IO) { undoHouseholdEditOutbox(c, clientId) }
    c.sendQueued(false)
}
