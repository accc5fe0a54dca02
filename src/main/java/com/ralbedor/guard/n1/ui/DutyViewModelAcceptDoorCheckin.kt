/*
 * Switches to the IO dispatcher, runs DutyViewModelDoorAccept for this check-in and draft there,
 * and suspends the caller until the acceptance finishes.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.PorterDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class DutyViewModelAcceptDoorCheckin(private val model: DutyViewModel, private val checkinId: String, private val draft: PorterDraft) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            DutyViewModelDoorAccept(model, checkinId, draft).run()
        }
    }
}
