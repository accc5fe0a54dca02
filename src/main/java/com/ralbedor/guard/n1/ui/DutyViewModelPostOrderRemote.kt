/*
 * Acknowledges one post order through model.api.ackPostOrder with session id and tap time,
 * returning that call's result.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.postorder.PostOrder

private class DutyViewModelPostOrderRemote(private val model: DutyViewModel, private val order: PostOrder, private val sessionId: String, private val tappedAt: Long) {
    suspend fun run() =
        model.api.ackPostOrder(order.id, sessionId, tappedAt)
}
