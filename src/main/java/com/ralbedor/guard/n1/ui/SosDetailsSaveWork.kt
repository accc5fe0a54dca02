/*
 * Queues the SOS follow-up text for the already sent SOS, keyed by its client event id and server
 * id. Any thrown failure comes back as a failed Result instead of propagating.
 */
package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.SosDetailsOutboxEntity
import com.ralbedor.guard.n1.outbox.addSosDetailsOutbox

import java.time.Instant

import kotlin.Result

/** The SOS details enqueue, its failure caught as a [Result]. */
internal suspend fun sosDetailsSaveWork(
    model: DutyViewModel,
    accountId: String,
    sent: SentSos,
    text: String,
): Result<SosDetailsOutboxEntity?> =
    runCatching {
        // Instant.toString gives ISO-8601 text in UTC. It is read separately from the epoch millis
        // below, so the two stamps can differ slightly.
        val contentIso = Instant.now().toString()
        val enqueuedAtMillis = System.currentTimeMillis()
        addSosDetailsOutbox(
            model.sosDetails,
            sent.clientEventId,
            accountId,
            sent.serverId,
            text,
            contentIso,
            enqueuedAtMillis,
        )
    }
