/*
 * Saves an updated PostOrder for an account through model.savePostOrderState, keyed by the order's
 * own siteId.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.postorder.PostOrder

private class DutyViewModelPostOrderAck(private val model: DutyViewModel, private val account: String, private val updated: PostOrder) {
    suspend fun run() {
        model.savePostOrderState(account, updated.siteId, updated)
    }
}
