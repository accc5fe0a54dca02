package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.outbox.CheckpointOutboxRepository
import com.ralbedor.guard.n1.outbox.flush

import kotlin.Result

/** The SOS details flush, its failure caught as a [Result]. */
internal suspend fun sosDetailsFlushWork(
    model: DutyViewModel,
    accountId: String,
): Result<CheckpointOutboxRepository.FlushResult> =
    runCatching { model.sosDetails.flush(model.api, accountId) }
