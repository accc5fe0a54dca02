package com.ralbedor.guard.n1.outbox

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The incident outbox: incidents and SOS activations waiting to reach the server. */
class IncidentOutboxRepository(val dao: IncidentOutboxDao) {
    /** Queues [entity]; false when the same clientEventId was already queued. */
    suspend fun enqueue(entity: IncidentOutboxEntity): Boolean = dao.insert(entity) != -1L

    /** Whether the incident is still queued for [accountId]. */
    suspend fun contains(clientEventId: String, accountId: String): Boolean =
        dao.countByClientEventId(clientEventId, accountId) > 0

    suspend fun pending(accountId: String): List<IncidentOutboxItem> = dao.pending(accountId).map { it.toItem() }

    fun observe(accountId: String): Flow<List<IncidentOutboxItem>> = dao.observe(accountId).map { rows -> rows.map { it.toItem() } }

    companion object {
        fun create(context: Context): IncidentOutboxRepository =
            IncidentOutboxRepository(GuardDatabase.get(context).incidentOutboxDao())
    }
}
