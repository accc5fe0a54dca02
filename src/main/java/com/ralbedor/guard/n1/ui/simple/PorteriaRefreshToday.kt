/*
 * Suspend lambda that calls actions.refreshToday once per launch and leaves the coroutine scope it
 * is passed unused.
 */
package com.ralbedor.guard.n1.ui.simple

import com.ralbedor.guard.n1.ui.PorteriaActions
import kotlinx.coroutines.CoroutineScope

/** Refreshes today's data when launched. */
internal class PorteriaRefreshToday(
    private val actions: PorteriaActions,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        actions.refreshToday()
    }
}
