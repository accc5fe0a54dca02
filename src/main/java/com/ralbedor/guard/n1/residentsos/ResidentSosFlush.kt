package com.ralbedor.guard.n1.residentsos

import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository

/**
 * The outcome of an outbox flush together with the resident-SOS alerts it closed.
 */
data class ResidentSosFlush(
    val result: CheckpointOutboxRepository.FlushResult,
    val closed: List<ResidentSosAlert>,
)
