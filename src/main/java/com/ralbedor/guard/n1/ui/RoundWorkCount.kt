package com.ralbedor.guard.n1.ui

/** Counts round work waiting in the outbox; any failure counts as zero. */
internal suspend fun DutyViewModel.roundWorkCount(account: String): Int = runCatching { outbox.roundWorkWaiting(account) }.getOrDefault(0)
