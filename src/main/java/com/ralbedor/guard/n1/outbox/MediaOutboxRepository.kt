/*
 * Defines the result of one outbox flush pass; the generated equals and this custom hash cover the
 * same four fields, so equal results hash alike.
 */
package com.ralbedor.guard.n1.outbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Drains the durable media outbox. */
class MediaOutboxRepository(val dao: MediaOutboxDao) {
    /** Queues [entity]; false when the same clientMediaId was already queued. */
    suspend fun enqueue(entity: MediaOutboxEntity): Boolean = dao.insertIgnore(entity) != -1L

    /** The photos queued for one incident of [accountId]. */
    suspend fun forOwner(incidentClientEventId: String, accountId: String): List<MediaOutboxEntity> =
        dao.forOwner(accountId, incidentClientEventId)

    suspend fun pending(accountId: String): List<MediaOutboxEntity> = dao.pending(accountId)

    /** What one flush pass did. */
    /** Rows neither linked nor set aside, and rows that need attention, of [accountId]. */
    fun observeCounts(accountId: String): Flow<MediaCounts> = dao.observe(accountId).map { rows ->
        MediaCounts(
            rows.count { it.state != "linked" && it.state != "attention" },
            rows.count { it.state == "attention" },
        )
    }

    data class FlushResult(val attempted: Int, val succeeded: Int, val retryable: Int, val errors: List<Throwable>) {
        // Hash and text list the fields as attempted, succeeded, errors, retryable.
        override fun hashCode(): Int {
            // Int hashes are the values themselves, so attempted=2, succeeded=1 folds to 2*31+1=63
            // before the list and retryable are added.
            var result = attempted.hashCode()
            result = result * 31 + succeeded.hashCode()
            result = result * 31 + errors.hashCode()
            return result * 31 + retryable.hashCode()
        }

        override fun toString(): String =
            "FlushResult(attempted=$attempted, succeeded=$succeeded, errors=$errors, retryable=$retryable)"
    }
}
