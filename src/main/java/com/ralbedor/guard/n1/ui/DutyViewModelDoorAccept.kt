/*
 * Passes a check-in id and PorterDraft to model.porteria.acceptDoor, suspending until that call
 * returns.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.porter.PorterDraft

internal class DutyViewModelDoorAccept(private val model: DutyViewModel, private val checkinId: String, private val draft: PorterDraft) {
    suspend fun run() {
        model.porteria.acceptDoor(checkinId, draft)
    }
}
