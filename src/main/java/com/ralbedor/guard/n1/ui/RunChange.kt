package com.ralbedor.guard.n1.ui

import com.ralbedor.guard.n1.threads.ChangeResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure of the change is reported as offline.
 */
internal suspend fun runChange(
    run: suspend (String) -> ChangeResult,
    acct: String,
): ChangeResult = try {
    // Whatever run returns is passed back unchanged when it does not throw.
    run(acct)
} catch (e: CancellationException) {
    throw e
} catch (_: Throwable) {
    ChangeResult.Offline
}
