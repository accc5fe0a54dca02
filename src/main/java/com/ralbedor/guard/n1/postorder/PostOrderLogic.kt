/*
 * Marks a post order acknowledged when the outbox holds a confirmed acknowledgement record for its
 * id.
 */
package com.ralbedor.guard.n1.postorder

import com.ralbedor.guard.n1.outbox.PostOrderAckOutboxItem

internal object PostOrderLogic {

    fun reconcile(order: PostOrder?, records: List<PostOrderAckOutboxItem>): PostOrder? {
        val record = records.find {
            it.orderId == order?.id && it.confirmedAt != null
        }
        return if (order != null && record != null) {
            // Copies the confirmation time and session from the first matching record; without a
            // match the order comes back unchanged.
            order.copy(
                acked = true,
                ackedAt = requireNotNull(record.confirmedAt),
                ackedSessionId = record.sessionId
            )
        } else {
            order
        }
    }
}
