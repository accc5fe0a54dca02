package com.ralbedor.guard.n1.outbox

import java.util.concurrent.ConcurrentHashMap

/**
 * Queues SOS details and delivers them with `addSosDetails` once the activation has a server id
 * and its incident is no longer waiting in the incident outbox.
 */
class SosDetailsOutboxRepository(
    val db: GuardDatabase,
) {
    val dao = db.sosDetailsOutboxDao()
    val incidents = db.incidentOutboxDao()

    companion object {
        /** Outcome per entry id: true when delivered, false when given up. */
        internal val answers = ConcurrentHashMap<String, Boolean>()

        /** Entry ids currently being sent, so concurrent flushes don't send them twice. */
        internal val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
